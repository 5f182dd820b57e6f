/*
 * Base callback for request results: subclasses must implement onError and may override the empty
 * hooks for data slices, string or byte results and timeouts. Stop raises callStop, and the
 * default onStop lowers it again.
 */
package cn.cydatix.photo.trans;

import java.util.EventListener;

public abstract class ResponseHandler implements EventListener {
	public boolean callStop;

	public ResponseHandler() {
		callStop = false;
	}

	public void onArriveSlice(Object object, int totalSize, int sliceSize,
			int curSize) {
	}

	public void onArriveSlice(Object object, int totalSize, int sliceSize,
			int curSize, byte buffer[], int readLen) {
	}

	public void onReceive(Object object, RequestPacket ap, String result) {
	}

	public void onReceive(Object object, RequestPacket ap, byte[] result) {
	}

	public abstract void onError(Object object, RequestPacket ap,
			Exception e);

	public void onTimeout(Object object, RequestPacket ap) {
	}

	public void Stop() {
		callStop = true;
	}

	public void onStop(Object object, RequestPacket rp) {
		callStop = false;
	}

}

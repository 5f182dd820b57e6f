/*
 * Checked exception whose only state is the constructor's message.
 */
package cn.cydatix.photo.trans;

public class ServerException extends Exception {
	public ServerException(String msg) {
		super(msg);
	}
}

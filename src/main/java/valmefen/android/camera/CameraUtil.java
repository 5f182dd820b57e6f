/*
 * Static helpers over the android.hardware.Camera API and ExifInterface. The camera methods each
 * fetch the camera's current Parameters and read one setting, or change one and write the
 * parameters back with setParameters. Nothing is cached between calls, so each call sees the
 * camera as it is. The EXIF methods open an image file by path and either copy selected tags into
 * a new map or write a caller's map into the file and save it. In the zoom and EXIF methods,
 * errors are printed and swallowed, so callers get an empty map or false instead of an exception.
 */
package valmefen.android.camera;

import android.hardware.Camera;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CameraUtil {

    /**
     * These are the flash-mode strings Camera.Parameters uses, meant to be passed to setFlashMode.
     */
    public static final String FLASH_MODE_AUTO = "auto";
    public static final String FLASH_MODE_ON = "on";
    public static final String FLASH_MODE_OFF = "off";

    // 屏幕或照片的旋转角度
    public static void setRotation(Camera camera, int rotation) {
        Camera.Parameters params = camera.getParameters();
        // The same angle goes both to the output picture rotation and to the preview through
        // setDisplayOrientation. The platform accepts only 0, 90, 180 or 270 for these.
        params.setRotation(rotation);
        camera.setParameters(params);

        // 改变预览旋转
        camera.setDisplayOrientation(rotation);
    }

    public static void setFlashMode(Camera camera, String modeName) {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(modeName);
        // Unlike the zoom helpers, nothing here catches an exception from setParameters, so a
        // rejected mode reaches the caller.
        camera.setParameters(params);
    }

    public static String getFlashMode(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // The platform returns null here when the camera has no flash.
        String flashmode = params.getFlashMode();
        return flashmode;
    }

    // 检查是否支持平滑变焦
    public static boolean isSmoothZoomSupported(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        return params.isSmoothZoomSupported();
    }

    // 检查是否支持变焦距
    public static boolean isZoomSupported(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        return params.isZoomSupported();
    }

    // 获取最大的变焦距离
    public static int getMaxZoom(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        return params.getMaxZoom();
    }

    // 获取变焦距离
    public static int getZoomValue(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        params.setFocusMode("auto");
        // This is the current zoom index, between 0 and getMaxZoom.
        return params.getZoom();
    }

    // 平滑焦距
    public static void startSmoothZoom(Camera camera, int value) {
        // With smooth zoom the camera animates to value; otherwise it jumps there by setting the
        // zoom parameter. value should lie in 0 to getMaxZoom, and a failure on either path is
        // only printed.
        if (isSmoothZoomSupported(camera)) {
            try {
                camera.startSmoothZoom(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(value);
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 停止平滑焦距
    public static void stopSmoothZoom(Camera camera) {
        try {
            // The stop is tried whether or not smooth zoom is supported, and any exception is
            // printed.
            camera.stopSmoothZoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns tags under readable keys such as "make" or "FNumber". The map is empty when the file
     * is missing or cannot be opened. An absent tag still gets its key with a null value, so a
     * key's presence does not prove the tag exists.
     */
    public static Map<String, String> getExif(String filepath) {
        Map<String, String> exifMap = new HashMap<String, String>();
        File f = new File(filepath);
        if (f.exists()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                // "dateTimeOriginal" reads TAG_DATETIME_ORIGINAL, whereas getExifWithRaw reads
                // TAG_DATETIME, so the two maps can carry different dates.
                exifMap.put("dateTimeOriginal", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                exifMap.put("flash", exif.getAttribute(ExifInterface.TAG_FLASH));
                exifMap.put("focalLength", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                exifMap.put("GPSDateStamp", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                exifMap.put("gps_latitude", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                exifMap.put("gps_latitude_ref", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                exifMap.put("gps_longitude", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                exifMap.put("gps_longitude_ref", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                exifMap.put("GPSProcessingMethod", exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                exifMap.put("GPSTimeStamp", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
                exifMap.put("srcHeight", exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                exifMap.put("srcWidth", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                exifMap.put("make", exif.getAttribute(ExifInterface.TAG_MAKE));
                exifMap.put("model", exif.getAttribute(ExifInterface.TAG_MODEL));
                exifMap.put("orientation", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                exifMap.put("whiteBalance", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                exifMap.put("FNumber", exif.getAttribute(ExifInterface.TAG_APERTURE));
            }
        }

        return exifMap;
    }

    /**
     * Keys here are the ExifInterface tag names themselves, so the result can be passed straight
     * back to setExifs.
     */
    public static Map<String, String> getExifWithRaw(String filepath) {
        Map<String, String> exifMap = new HashMap<String, String>();
        File f = new File(filepath);
        if (f.exists()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                exifMap.put(ExifInterface.TAG_DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));
                exifMap.put(ExifInterface.TAG_FLASH, exif.getAttribute(ExifInterface.TAG_FLASH));
                exifMap.put(ExifInterface.TAG_FOCAL_LENGTH, exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                exifMap.put(ExifInterface.TAG_GPS_DATESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                exifMap.put(ExifInterface.TAG_GPS_LATITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                exifMap.put(ExifInterface.TAG_GPS_LATITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                exifMap.put(ExifInterface.TAG_GPS_LONGITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                exifMap.put(ExifInterface.TAG_GPS_LONGITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                exifMap.put(ExifInterface.TAG_GPS_PROCESSING_METHOD, exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                exifMap.put(ExifInterface.TAG_GPS_TIMESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
                exifMap.put(ExifInterface.TAG_IMAGE_LENGTH, exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                exifMap.put(ExifInterface.TAG_IMAGE_WIDTH, exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                exifMap.put(ExifInterface.TAG_MAKE, exif.getAttribute(ExifInterface.TAG_MAKE));
                exifMap.put(ExifInterface.TAG_MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
                exifMap.put(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                exifMap.put(ExifInterface.TAG_WHITE_BALANCE, exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                exifMap.put(ExifInterface.TAG_APERTURE, exif.getAttribute(ExifInterface.TAG_APERTURE));
            }
        }
        return exifMap;
    }

    // true once the attributes are written to the file
    public static boolean setExifs(Map<String, String> map, String filepath) {
        // A missing file, a file that cannot be opened, or a failed save all give false. A null
        // map is not caught.
        File f = new File(filepath);
        if (f.exists()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                // Every entry is applied first and saved once, so either all of them reach the
                // file together or none are saved.
                for (String key : map.keySet()) {
                    exif.setAttribute(key, map.get(key));
                }
                try {
                    exif.saveAttributes();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}

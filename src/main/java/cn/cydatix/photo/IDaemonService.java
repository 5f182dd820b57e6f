package cn.cydatix.photo;

import android.os.Handler;

import cn.cydatix.photo.entity.Upload;

import java.util.ArrayList;

/**
 * 守护进程服务接口
 */
public interface IDaemonService {
    /// 添加上传任务
    void addUpload(Upload upload);

    /// 取消上传任务
    void cancelUpload(String fileId);

    /// 重传任务
    void restartUpload(String fileId);

    /// 修改上传任务状态
    void stopUpload(String fileId, boolean autoNext);

    /// 获取当前上传任务队列
    ArrayList<Upload> getUploadQueue();

    /// 增加任务变化监听器
    void addUploadChangeListener(Handler listener);

    /// 移除任务变化监听器
    void removeUploadChangeListener(Handler listener);

    /// 请求定位
    void requestLocation();

    /// 取消定位
    void stopLocation();

	/// 增加多个上传时添加上传任务
	boolean addMutleUpload(ArrayList<Upload> taskList);
}

/*
 * Declares a single no-argument callback, processNetChanged, for implementers to handle network
 * changes.
 */
package cn.cydatix.photo;

/**
 * 处理网络变化接口类
 */
public interface IProcessNetChanged {
    void processNetChanged();
}

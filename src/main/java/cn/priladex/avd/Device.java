/*
 * Subclasses fill the three fields through the protected constructor and setId, callers only read
 * them through the getters, and toString joins all three into one id=,name=,status= line for logs.
 */
package cn.priladex.avd;

/**
 * 设备信息：摄像头、麦克风、屏幕共用的 ID、名称和状态。
 */
public class Device {

    /**
     * 设备状态。Native code and the listener handlers pass it by ordinal, so the order must not
     * change: published and every status after it count as open (MAudio.isOpenMicrophone).
     */
    public static enum DeviceStatus {
        /**
         * 未初始化
         */
        init,
        /**
         * 就绪，未发布
         */
        ready,
        /**
         * 已发布
         */
        published,
        /**
         * 已发布，静音
         */
        muted,
    }

    /**
     * Protected, so subclasses and classes in this package can also assign these fields directly,
     * bypassing the constructor and setId.
     */
    protected String id;
    protected String name;
    protected DeviceStatus status;

    protected Device(String id, String name, DeviceStatus status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    /**
     * 获取设备ID
     */
    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    /**
     * 获取设备名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取设备状态
     */
    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "id=" + id + ",name=" + name + ",status=" + status;
    }
}

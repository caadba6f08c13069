/*
 * Describes a video device on top of Device by adding a priority level, a description, the
 * capabilities the device offers and the options it currently publishes. The two option objects
 * are built from raw int bit sets in the constructor, and toString reads their raw values back
 * through getValue.
 */
package cn.priladex.avd;

public class VideoDevice extends Device {

    /**
     * 优先级，仅辅流有效。
     * 默认为0，值越大优先级越高，优先级高的流到达后底层会自动停止发送优先级低的流（如果有的话），
     * 在支持的情况下接入设备时可将辅流优先级设置为主流优先级+1，以解决会议中动态开关辅流导致的多方来回发布主流辅流，影响效率的问题
     */
    protected int level;

    /**
     * 描述信息，如摄像头的方位，桌面还是窗口等。
     *
     */
    protected String description;

    /*
     * 本地视频支持的参数集合。
     * 目前主流视频采集仅支持 MVideo.VideoOptions.RES_640_360，MVideo.VideoOptions.RES_352_288，
     * MVideo.VideoOptions.RES_320_180
     */
    protected VideoDeviceOptions deviceQualities;

    /*
     * 主流视频发布的参数。
     * 支持 MVideo.VideoOptions.RES_640_360，MVideo.VideoOptions.RES_352_288，
     * MVideo.VideoOptions.RES_320_180
     *
     * 默认640*360(调用requestAddVideoDevice方法时如果没有设置本地视频的分辨率，那么服务器就会自动设置为640*360)
     */
    protected PublishVideoOptions publishedQualities;

    protected VideoDevice(String id, String name, int level, String description, DeviceStatus status,
                          int deviceCaps, int pubedCaps) {
        super(id, name, status);
        this.level = level;
        // A null description becomes "", matching setDescription.
        this.description = description == null ? "" : description;
        // deviceCaps and pubedCaps live only inside these option objects; no separate int copies
        // are kept.
        deviceQualities = new VideoDeviceOptions(deviceCaps);
        publishedQualities = new PublishVideoOptions(pubedCaps);
    }

    /**
     * 获取优先级
     */
    public int getLevel() {
        return level;
    }

    /**
     * 设置优先级
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取描述信息
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置描述信息
     */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /**
     * 获取设备的视频信息
     */
    public VideoDeviceOptions getDeviceQualities() {
        return deviceQualities;
    }

    /**
     * 取当前发布的流的属性信息
     */
    public PublishVideoOptions getPublishedQualities() {
        return publishedQualities;
    }

    /**
     * 设置当前发布的流的属性信息
     */
    public void setPublishedQualities(PublishVideoOptions qualities) {
        // Stores the reference as given, with no null check; toString calls getValue on it, so it
        // must be non-null whenever toString runs.
        publishedQualities = qualities;
    }

    @Override
    public String toString() {
        return "VD:" + super.toString()
                + ",level=" + getLevel()
                + ",description=" + getDescription()
                + ",device=" + getDeviceQualities().getValue()
                + ",published=" + getPublishedQualities().getValue();
    }
}

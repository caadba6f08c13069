/*
 * Holds one int bit set of video options and declares the native routines that query and change
 * such bit sets. Each native method takes the bit set as an argument instead of reading the field,
 * so callers pass getValue() explicitly. The nested enums supply the codec, aspect ratio, stream
 * and coarse quality choices shared by the device and publish option types.
 */
package cn.priladex.avd;

import java.util.List;

/**
 * VideoOptions 是视频属性类，类中定义了码流类型、视频质量、应月比率、视频分辨率、视频编码格式等要素，本类按功能分为两个子类：{@link cn.priladex.avd.VideoDeviceOptions}，
 * {@link cn.priladex.avd.PublishVideoOptions}。
 * <br><b>视频质量分两种说法：</b>
 * <br>
 * 1.从控制层面的“粗粒度”的视频质量分为：
 * <br><small>VIDEO_quality_low: 对应 180P
 * <br>VIDEO_quality_normal: 对应 360P
 * <br>VIDEO_quality_high: 对应 720P

 * <br>2.从控制层面的“细粒度”的视频质量即分辨率分为：
 * <br><small>RES_320_180: 360P
 * <br>RES_352_288: CIF
 * <br>RES_640_360: 720P
 * <br>RES_480_270，RES_160_120，RES_176_144，RES_640_480，RES_426_240 支持的设备和编码条件有限
 * （列舉出来的设备或环境所支持的分辩；如果要查询某设备支持和分辩率则比较准确的方法：就是查询
 * {@link cn.priladex.avd.VideoEngine.Callback#enumCaptureCapabilities}  ），不推荐使用。
 *
 * <br><b>视频分辨率与码流的关系</b>
 * <br>一般情况下终端一路视频就用一路码流发出，即，码流和视频流是一一对应的，以便于简化视频设置上的；在支持的情况（下一节将会介绍支持的情况）下
 * 在VideoDevice中设置文本视频时，则终端增加一路主流，该主流对流和视频属性的设置缺省与VideoDevice中的设置同。
 *
 *对于在组合情况在，流类型与支持的视频分辨率分为：
 *
 *1.主流：就是只在已打开文档或者有视频参会中才有主流，主流的所支持的分辨率为：640*360/640*480/320*180/352*288/1280*720，终端可以
 *像切换摄像头一样随意切换分辨率。
 *2.文档辅流：只要已打开文档则就有此流，辅流只支持640*360（默认）/640*480/1280*720分辨率，以确保在超低码流下，主流和辅流均可满
 *足低清显示的要求。终端可以像切换摄像头一样随意切换分辨率。
 */
public class VideoOptions {
    private static final String TAG = "VideoOptions";
    /**
     * Raw option bits; 0 when nothing is set. Package classes and subclasses read and replace it
     * through getValue and setValue, which are protected rather than public.
     */
    protected int optionset = 0;

    protected VideoOptions(int optionset) {
        this.optionset = optionset;
    }

    protected int getValue() {
        return optionset;
    }

    protected void setValue(int optionset) {
        this.optionset = optionset;
    }

    /**
     * These native methods are bound through JNI at run time, so the native library must be loaded
     * before the first call or an UnsatisfiedLinkError follows.
     */
    protected native List<MVideo.CameraCapability>
    nativedevgetCapabilities(int optionset);

    protected native boolean nativedevhasCapability(
            int optionset, MVideo.CameraCapability capability);

    protected native int nativepubsetStreamOptions(
            int optionset, int stream, MVideo.CameraCapability capability,
            int videocodec);

    protected native MVideo.CameraCapability nativepubgetStreamCapability(
            int optionset, int stream);

    protected native VideoCodec nativepubgetStreamCodec(int optionset, int stream);

    protected native boolean nativepubhasQuality(int optionset, int quality);

    protected native VideoQuality nativepubgetStreamQuality(int optionset, int stream);

    public static enum VideoCodec {
        codec_vp8,
        codec_h264,
        codec_vp9, //android不支持
    }

    /**
     * 视频宽高比
     */
    public static enum VideoRatio {
        /**
         * 4:3
         */
        ratio_4_3,
        /**
         * 16:9
         */
        ratio_16_9,
        /**
         * 352:288
         */
        ratio_cif,
    }

    /**
     * 视频流类型（共同语义）
     *
     */
    public static enum StreamType {
        stream_main,
        stream_assist1,
        stream_assist2,
    };

    /**
     * 视频质量（共同语义）
     *
     */
    public static enum VideoQuality {
        quality_low, /* min(160,120),max(352,288) */
        quality_normal, /* min(320,180),max(640,480) */
        quality_high, /* min(640,360),max(1280,720) */
    };

}

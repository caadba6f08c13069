/*
 * Constructed only within the package or by subclasses, passing its int option set to
 * VideoOptions.
 */
package cn.priladex.avd;

/**
 * 设备支持的视频参数集合，见 {@link VideoOptions}。
 */
public class VideoDeviceOptions extends VideoOptions {

    protected VideoDeviceOptions(int optionset) {
        super(optionset);
    }
}

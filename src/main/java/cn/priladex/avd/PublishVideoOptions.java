/*
 * Constructed only within the package or by subclasses, passing its int option set to
 * VideoOptions.
 */
package cn.priladex.avd;

/**
 * 发布的视频流参数，见 {@link VideoOptions}。
 */
public class PublishVideoOptions extends VideoOptions {

    protected PublishVideoOptions(int optionset) {
        super(optionset);
    }
}

/*
 * Robolectric tests of a joined room's media modules, driven only through public calls: MAudio,
 * MVideo, MScreen, NetworkProber, AudioRoute and the fake audio and video capturers. RoomTest
 * supplies the shared pieces: joined gives a room whose local user appears as u1, and ear gives
 * listeners whose calls land in heard. StandInMcu.peerJoin, peerPublish and peerLeave bring a
 * second user u2, named Bob, in and out. Each test compares the ordered heard list with what its
 * steps should produce, and the I420 and NV21 constants check pixel data end to end.
 */
package cn.priladex.avd;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;

import static cn.priladex.avd.RoomTest.ear;
import static cn.priladex.avd.RoomTest.heard;
import static cn.priladex.avd.RoomTest.joined;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio, video, screens and the external capturers, run through the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/** A 4x2 frame: Y 1..8, U 10 11, V 20 21, in I420 and in NV21. */
	static final byte[] I420 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
	/**
	 * Both hold 4 * 2 = 8 Y bytes plus one chroma sample pair, 12 bytes in all, i.e. width *
	 * height * 3 / 2; NV21 interleaves V before U after the Y plane.
	 */
	static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11};

	/** Render callbacks keeping the size set and the last frame, packed as I420. */
	static class Screen implements VideoRenderer.Callbacks {
		String size = "";
		byte[] frame;

		public void setSize(int width, int height) {
			size = width + "x" + height;
		}

		/**
		 * Copies the frame out as packed I420 of dataLength bytes; the format is passed by
		 * ordinal, so the order of FourccType matters.
		 */
		public void renderFrame(VideoRenderer.I420Frame f) {
			frame = new byte[f.dataLength()];
			f.copyToArray(frame, FakeVideoCapturer.FourccType.ft_I420.ordinal());
		}
	}

	@Before
	public void setUp() {
		// heard is shared with RoomTest, so each test starts from an empty list.
		heard.clear();
	}

	@Test
	public void microphoneOpensMutesAndClosesAndPeersMicrophonesFollowCommands() {
		Room room = joined("");
		MAudio audio = MAudio.getAudio(room);
		audio.setListener(ear(MAudio.Listener.class));
		assertEquals(0, audio.openMicrophone());
		assertEquals(0, audio.muteMicrophone());
		// Muting keeps the microphone counted as open; closing drops its status to ready.
		assertTrue(audio.ismuteMicrophone() && audio.isOpenMicrophone());
		assertEquals(0, audio.unmuteMicrophone());
		assertEquals(0, audio.closeMicrophone());
		assertFalse(audio.isOpenMicrophone());
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		// A remote command on the peer's microphone publishes it, reported after the local
		// sequence as a status notify for u2.
		assertEquals(0, audio.remotecmdOpenMicrophone("u2"));
		assertEquals(Device.DeviceStatus.published, audio.getRemoteMicrophoneStatus("u2"));
		assertEquals(Arrays.asList("onOpenMicrophoneResult 0", "onMicrophoneStatusNotify published,u1",
				"onMicrophoneStatusNotify muted,u1", "onMicrophoneStatusNotify published,u1", "onCloseMicrophoneResult 0",
				"onMicrophoneStatusNotify ready,u1", "onMicrophoneStatusNotify published,u2"), heard());
		audio.muteSpeaker();
		assertTrue(audio.ismuteSpeaker());
	}

	@Test
	public void audioRoutesToTheSpeakerUntilAHeadsetIsPluggedIn() {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Room room = joined("");
		MAudio audio = MAudio.getAudio(room);
		// Joining switches the audio mode to communication, with auto routing and the loudspeaker
		// on.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
		assertTrue(audio.isAutoRoute() && audio.isHandFree() && manager.isSpeakerphoneOn());
		// A wired headset plug (state 1) takes audio off the loudspeaker. Each heard() call here
		// stands between a broadcast and the checks on its effect, and its result is not used.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		heard();
		assertFalse(audio.isHandFree() || manager.isSpeakerphoneOn());
		// a Bluetooth headset comes and goes before SCO connects: no SCO receiver stays behind
		context.sendBroadcast(headset(BluetoothProfile.STATE_CONNECTED));
		heard();
		// Connecting a Bluetooth headset registers exactly one receiver for SCO state; a
		// disconnect before SCO connects must remove it and return to hands-free.
		assertEquals(1, scoReceivers());
		context.sendBroadcast(headset(BluetoothProfile.STATE_DISCONNECTING));
		heard();
		assertEquals(0, scoReceivers());
		assertTrue(audio.isHandFree());
		// it comes again and SCO connects: the voice goes over Bluetooth
		context.sendBroadcast(headset(BluetoothProfile.STATE_CONNECTED));
		heard();
		context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		heard();
		// Once SCO reports connected, Bluetooth SCO is on, hands-free is off, and the SCO receiver
		// is gone again.
		assertTrue(manager.isBluetoothScoOn() && !audio.isHandFree());
		assertEquals(0, scoReceivers());
		// a route reset while auto routing is on can then have it turned off and be reset again
		AudioRoute route = new AudioRoute();
		route.setAutoRoute(true);
		route.resetSourceMode();
		route.setAutoRoute(false);
		route.resetSourceMode();
		assertEquals(0, scoReceivers());
		Room.destoryRoom(room);
		assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
	}

	static Intent headset(int state) {
		return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state);
	}

	/** The receivers registered for SCO state changes. */
	static int scoReceivers() {
		int n = 0;
		// Counts through Robolectric's record of registered receivers; any count above zero is a
		// receiver still registered.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			n += w.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theNetworkProberReportsChangesAgainOnceReEnabled() {
		Context context = RuntimeEnvironment.getApplication();
		joined("");
		NetworkProber prober = NetworkProber.instance();
		// Disabling and re-enabling before registering checks that the prober still reports
		// afterwards; a null active network then reads as Network_Diconnected.
		prober.enable(false);
		prober.enable(true);
		prober.registerReceiver(ear(NetworkProber.Listener.class));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Arrays.asList("onNetworkChanged Network_Diconnected"), heard());
	}

	@Test
	public void fakeAudioReachesTheMixerAndTheLevelMonitorWhileTheMicrophoneIsOpen() {
		Room room = joined("");
		MAudio audio = MAudio.getAudio(room);
		audio.setListener(ear(MAudio.Listener.class));
		audio.setMixerDataListener(ear(MAudio.MixerDataListener.class));
		audio.monitorAudioLevel();
		FakeAudioCapturer capturer = FakeAudioCapturer.instance();
		// Enabled before openMicrophone, so opening the microphone starts the capturer.
		capturer.enable(true);
		audio.openMicrophone();
		assertTrue(capturer.isRunning());
		assertEquals(0, capturer.inputCapturedFrame(2, 16000, 1, "abcd".getBytes(), 4));
		audio.muteMicrophone();
		// While muted, the same 4 bytes reach the mixer as zeros and the level monitor reports
		// input_level 0; unmuted, the mixer gets them as given.
		assertEquals(0, capturer.inputCapturedFrame(3, 16000, 1, "abcd".getBytes(), 4));
		// The expected order puts the mixer's onAudioParam and onAudioData calls first, ahead of
		// the open result and the status notifies.
		assertEquals(Arrays.asList("onAudioParam 16000,1", "onAudioData 2,abcd,4", "onAudioData 3,\0\0\0\0,4",
				"onOpenMicrophoneResult 0", "onMicrophoneStatusNotify published,u1",
				"onAudioLevelMonitorNotify AudioInfo: input_level=25699,output_level=0", "onMicrophoneStatusNotify muted,u1",
				"onAudioLevelMonitorNotify AudioInfo: input_level=0,output_level=0"), heard());
	}

	@Test
	public void localCamerasPublishSubscribeAndTheMixerSettings() {
		Room room = joined("");
		MVideo video = MVideo.getVideo(room);
		video.setListener(ear(MVideo.Listener.class));
		List<MVideo.Camera> cameras = video.getLocalCameras();
		// Camera ids read as user id, underscore, camera name: u1_back here, u1_fake and u1_desk
		// below.
		assertEquals("u1_back", cameras.get(1).getId());
		assertEquals(MVideo.CameraType.back, cameras.get(1).getCameraType());
		assertEquals(5, video.getCameraCapabilities(MVideo.CameraType.front).size());
		assertEquals(0, video.setCaptureCapability(MVideo.CameraType.front, new MVideo.CameraCapability(640, 480, 15)));
		// The capability set for the front camera comes back, compared by equals, as the current
		// real capture capability.
		assertEquals(new MVideo.CameraCapability(640, 480, 15), video.getCurrentRealCaptureCapability());

		assertEquals(0, video.publishLocalCamera(MVideo.CameraType.back));
		assertTrue(video.ispublishedLocalCamera() && video.isCameraPublished(MVideo.CameraType.back));
		assertEquals(MVideo.CameraType.back, video.getCurrentCameraType());
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		String bob = StandInMcu.peerPublish(room.getRoomId(), "u2", false, null);
		// Two published cameras: the local back camera and the one Bob's peerPublish returned.
		assertEquals(2, video.getPublishedCameras().size());
		assertEquals(0, video.subscribe(bob));
		assertEquals(bob, video.getSubscribedCameras().get(0).getId());
		assertEquals(bob, video.getRemoteCameras("u2").get(0).getId());
		assertEquals(0, video.updateCameraData(bob, 2, "dark"));
		assertEquals(0, video.setMixerVideoSize(640, 360, ""));
		assertEquals(0, video.setMixerMainVideo(bob));
		assertEquals(0, video.addMixerOverlayVideo("u1_back", 1, 0.7f, 0.7f, 0.3f, 0.3f));
		assertEquals(0, video.setVideoBitrate("u1_back", 300, 800));
		// A remote unpublish of Bob's camera also ends the subscription to it, reported as a ready
		// status and an unpublish notify.
		assertEquals(0, video.remotecmdUnpublishCamera(bob));
		assertFalse(video.isCameraSubscribed(bob));
		assertEquals(0, video.unpublishLocalCamera());
		assertEquals(Arrays.asList("onPublishLocalResult 0,u1_back", "onCameraStatusNotify published,u1_back",
				"onPublishCameraNotify u1_back", "onCameraStatusNotify published," + bob, "onPublishCameraNotify " + bob,
				"onSubscribeResult 0," + bob, "onCameraDataNotify 2,dark," + bob, "onCameraStatusNotify ready," + bob,
				"onUnpublishCameraNotify " + bob, "onUnpublishLocalResult 0,u1_back", "onCameraStatusNotify ready,u1_back",
				"onUnpublishCameraNotify u1_back"), heard());
	}

	@Test
	public void capturerFramesReachPreviewAndAttachedRendersWhileItsCameraIsInUse() {
		Room room = joined("");
		MVideo video = MVideo.getVideo(room);
		FakeVideoCapturer capturer = FakeVideoCapturer.Create(ear(FakeVideoCapturer.Listener.class), FakeVideoCapturer.FourccType.ft_NV21, false);
		MVideo.Camera camera = new MVideo.Camera("fake", "Fake");
		Screen preview = new Screen(), attached = new Screen();
		assertEquals(0, video.previewLocalCamera(camera, capturer, new VideoRenderer(preview)));
		// Previewing assigns the camera its id u1_fake and starts the capturer.
		assertEquals("u1_fake", camera.getId());
		assertTrue(capturer.isRunning());
		assertEquals(0, video.publishLocalCamera(camera, capturer));
		assertEquals(0, video.attachRender(camera.getId(), new VideoRenderer(attached)));
		// One 4x2 NV21 frame of 12 bytes reaches both the preview and the attached render; each is
		// sized 4x2 and holds the same pixels repacked as I420.
		assertEquals(0, capturer.inputCapturedFrame(5, 4, 2, NV21, 12, 0, false));
		assertEquals("4x2", preview.size);
		assertArrayEquals(I420, preview.frame);
		assertArrayEquals(I420, attached.frame);

		assertEquals(0, video.unpreviewLocalCamera(camera.getId()));
		// The capturer keeps running after unpreview because the camera stays published;
		// unpublishing stops it, so its listener hears onStart and onStop once each.
		assertTrue(capturer.isRunning());
		assertEquals(0, video.unpublishLocalCamera(camera.getId()));
		assertFalse(capturer.isRunning());
		assertEquals(Arrays.asList("onStart", "onStop"), heard());
	}

	@Test
	public void screensPublishedOverAScreenCapturerAreSubscribedAndShown() {
		Room room = joined("");
		MScreen screens = MScreen.getScreen(room);
		screens.setListener(ear(MScreen.Listener.class));
		FakeVideoCapturer capturer = FakeVideoCapturer.Create(null, FakeVideoCapturer.FourccType.ft_I420, true);
		MVideo.Camera desk = new MVideo.Camera("desk", "Desk");
		// A capturer made with true as its last argument publishes a camera that is listed among
		// the published screens, with id u1_desk.
		assertEquals(0, MVideo.getVideo(room).publishLocalCamera(desk, capturer));
		assertEquals("u1_desk", screens.getPublishedScreens().get(0).getId());
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		// Bob's screen is published on the same capturer, so the frame input below reaches the
		// render attached to his screen.
		String bob = StandInMcu.peerPublish(room.getRoomId(), "u2", true, capturer);
		assertEquals(0, screens.subscribe(bob));
		assertTrue(screens.isScreenSubscribed(bob));
		Screen shown = new Screen();
		VideoRenderer render = new VideoRenderer(shown);
		assertEquals(0, screens.attachRender(bob, render));
		assertEquals(0, capturer.inputCapturedFrame(1, 4, 2, I420, 12, 0, false));
		assertArrayEquals(I420, shown.frame);
		// Bob leaving unpublishes his screen, which ends the subscription and leaves no subscribed
		// screens.
		StandInMcu.peerLeave(room.getRoomId(), "u2");
		assertEquals(Arrays.asList("onScreenStatusNotify published,u1_desk", "onPublishScreenNotify u1_desk",
				"onScreenStatusNotify published," + bob, "onPublishScreenNotify " + bob, "onSubscribeResult 0," + bob,
				"onScreenStatusNotify ready," + bob, "onUnpublishScreenNotify " + bob), heard());
		assertEquals(0, screens.getSubscribedScreens().size());
	}

	@Test
	public void theLocalCameraSwitchFollowsTheCameraInUseInFrontBackMode() {
		Room room = joined("");
		MVideo video = MVideo.getVideo(room);
		video.setListener(ear(MVideo.Listener.class));
		// hosted, so destroying the activity ends the view's GL thread
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		VideoRenderer render = new VideoRenderer(new GLSurfaceView(host.get()));
		host.get().setContentView(render.getView());
		assertEquals(0, video.publishLocalCamera(MVideo.CameraType.front));
		assertEquals(0, video.attachRender("u1_front", render));
		// A render attached to the front camera is mirrored; after switchToLocalCamera, the back
		// camera is in use and the render is no longer mirrored.
		assertTrue(render.getMirror());
		assertEquals(0, video.switchToLocalCamera());
		assertEquals(MVideo.CameraType.back, video.getCurrentCameraType());
		assertFalse(render.getMirror());
		assertTrue(video.isCameraPublished("u1_back"));
		heard();
		assertEquals(0, video.unpublishLocalCamera());
		// The unpublish result and status name u1_back, while the expected unpublish notify names
		// u1_front.
		assertEquals(Arrays.asList("onUnpublishLocalResult 0,u1_back", "onCameraStatusNotify ready,u1_back",
				"onUnpublishCameraNotify u1_front"), heard());
		// The render stays attached under u1_front, so detaching by u1_back gives Err_Not_Found.
		assertEquals(ErrorCode.Err_Not_Found, video.detachRender("u1_back"));
		assertEquals(0, video.detachRender("u1_front"));
		host.destroy();
	}

	@Test
	public void theMixerHandsFramesInTheFormatTheRoomOptionNames() {
		Room room = joined("");
		MVideo video = MVideo.getVideo(room);
		MixerEar mixer = new MixerEar();
		// The format option decides what the mixer listener receives; with NV21, the I420 input
		// comes out as the NV21 constant.
		assertEquals(0, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21"));
		assertEquals(0, video.setMixerDataListener(mixer));
		FakeVideoCapturer capturer = FakeVideoCapturer.Create(null, FakeVideoCapturer.FourccType.ft_I420, false);
		assertEquals(0, video.publishLocalCamera(new MVideo.Camera("fake", "Fake"), capturer));
		capturer.inputCapturedFrame(1, 4, 2, I420, 12, 0, false);
		assertArrayEquals(NV21, mixer.data);
		// Format names match case-sensitively: i420 is refused with 1004, and the option keeps
		// NV21.
		assertEquals(1004, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "i420"));
		assertEquals("NV21", room.getOption(Room.Option.ro_video_mixerdata_callback_format));
		assertEquals(0, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "I420"));
		capturer.inputCapturedFrame(2, 4, 2, I420, 12, 0, false);
		assertArrayEquals(I420, mixer.data);
		assertEquals("4x2", mixer.size);
		// the mixed picture grows, then shrinks back: each frame comes whole, at its own length
		byte[] big = new byte[48];
		Arrays.fill(big, (byte) 9);
		// An 8x4 frame needs 8 * 4 * 3 / 2 = 48 bytes; feeding it and then the 12-byte frame
		// checks that each callback delivers exactly its own length.
		capturer.inputCapturedFrame(3, 8, 4, big, 48, 0, false);
		assertArrayEquals(big, mixer.data);
		capturer.inputCapturedFrame(4, 4, 2, I420, 12, 0, false);
		assertArrayEquals(I420, mixer.data);
	}

	/**
	 * Keeps the last size and a copy of exactly length bytes, so later writes to the passed array
	 * cannot change what the test compares.
	 */
	static class MixerEar implements MVideo.MixerDataListener {
		String size;
		byte[] data;

		public void onVideoSize(int width, int height) {
			size = width + "x" + height;
		}

		public void onVideoData(long timestamp, byte[] data, int length) {
			this.data = Arrays.copyOf(data, length);
		}
	}
}

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.seltevel.ane.AirSelteVel.ads.TutoAds;
import com.seltevel.ane.AirSelteVel.ads.TutoAdsInterstitial;
import com.seltevel.ane.AirSelteVel.ads.TutoAdsRewardedVideo;
import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/*An app that uses the SDK against the stand-in ad server, with Robolectric as its Android:
 * mvn -B test -Dtest=Example*/
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/**
	 * Filled by the listener on whichever thread dispatches; the blocking queue lets await wait
	 * until an event arrives.
	 */
	private final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
	
	/*The app waits for this event*/
	private String await(String _event) throws InterruptedException
	{
		// Events of other names are taken and dropped, so a later await can't see them. Blocks for
		// good if the event never comes.
		for(String[] _received = events.take(); ; _received = events.take())
			if(_received[0].equals(_event))
				return _received[1];
	}
	
	/*Android starts the screen from the intent that TutoAds started*/
	private <T extends Activity> T open(Application _app, Class<T> _screen)
	{
		// Takes only the next started activity, so each Show call must be followed by exactly one
		// open.
		return Robolectric.buildActivity(_screen, shadowOf(_app).getNextStartedActivity()).setup().get();
	}
	
	/*The screen's views*/
	private ViewGroup views(Activity _screen)
	{
		// Child 0 of the content frame is the layout given to setContentView; within it, child 0
		// is the image or video and child 1 the Close button.
		return (ViewGroup) ((ViewGroup) _screen.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	@Test
	public void run() throws Exception
	{
		AdServer.start();
		Application _app = RuntimeEnvironment.getApplication();
		
		EventDispatcher.setListener(new EventDispatcher.Listener()
		{
			public void onEvent(String _event, String _data)
			{
				System.out.println("event: " + _event + " " + _data);
				events.add(new String[] {_event, _data});
			}
		});
		TutoAds.Init(_app, "example-client", "UA-EXAMPLE");
		
		/*Interstitial: load, show, close*/
		TutoAds.LoadInterstitial(_app);
		await(EventDispatcher.INTERSTITIAL_LOADED);
		TutoAds.ShowInterstitial(_app);
		views(open(_app, TutoAdsInterstitial.class)).getChildAt(1).performClick();
		
		/*Rewarded video: load, show, play to the end, close*/
		TutoAds.LoadRewardedVideo(_app);
		await(EventDispatcher.REWARDED_VIDEO_LOADED);
		TutoAds.ShowRewardedVideo(_app);
		Activity _screen = open(_app, TutoAdsRewardedVideo.class);
		VideoView _video = (VideoView) views(_screen).getChildAt(0);
		ShadowVideoView _player = shadowOf(_video);
		// Robolectric plays nothing, so calling the prepared listener starts the video and its
		// tracking as a player would.
		_player.getOnPreparedListener().onPrepared(null);
		// Seek, then idle one check delay, so the quartile checker runs once at each new position.
		for(int _position = 1000; _position <= 4000; _position += 1000)
		{
			_video.seekTo(_position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		_player.getOnCompletionListener().onCompletion(null);
		views(_screen).getChildAt(1).performClick();
		
		/*Playable: load, completed, release*/
		TutoAds.LoadPlayable(_app);
		// The playable is addressed only by its id, taken from the model JSON of the loaded event.
		JSONObject _message = new JSONObject().put("id", new JSONObject(await(EventDispatcher.PLAYABLE_LOADED)).getString("id"));
		TutoAds.PlayableCompleted(_message);
		TutoAds.PlayableRelease(_message);
		
		/*What the stand-in received, once the last hits are in*/
		Thread.sleep(1000);
		for(AdServer.Request _request : AdServer.requests())
			System.out.println("request: " + (_request.toString().length() > 160 ? _request.toString().substring(0, 160) + "..." : _request));
	}
}

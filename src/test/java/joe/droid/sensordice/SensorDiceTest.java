/*
 * Robolectric tests for the SensorDice activity that feed synthetic sensor events through a shadow
 * sensor manager and advance the main looper clock to check dice rolls. setUp registers an
 * accelerometer, then builds the activity and reads its greeting string. Helpers send events, idle
 * the looper, and read the TextView text and the dice image's background. The tests depend on
 * timing: a shake less than 300 ms after the last one leaves the text unchanged.
 */
package joe.droid.sensordice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.hardware.*;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "joe.droid.sensordice")
public class SensorDiceTest
{
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ActivityController<SensorDice> controller;
	private SensorDice activity;
	private ShadowSensorManager sensors;
	private String hello;
	/**
	 * Flipped in sign by each shake, so consecutive shakes send -20 then 20 on the x axis and
	 * differ by 40.
	 */
	private float shake = 20;

	@Before
	public void setUp()
	{
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// Added before the activity is built so the sensor is present when the activity registers
		// its listener.
		sensors.addSensor(accelerometer);
		controller = Robolectric.buildActivity(SensorDice.class).setup();
		activity = controller.get();
		hello = activity.getString(R.string.hello);
	}

	@Test
	public void opensDiceScreen()
	{
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(sensors.hasListener(activity, accelerometer));
		assertEquals(Color.rgb(250, 238, 240), ((ColorDrawable) background()).getColor());
		assertEquals(hello, text());
	}

	@Test
	public void shakeRollsAndCountsRepeats()
	{
		later(300);
		// A large gyroscope reading and steady gravity-only accelerometer readings must not count
		// as a shake.
		send(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), 40, 0, 0);
		for (int i = 0; i < 5; i++)
			send(accelerometer, 0, 0, 9.8f);
		assertEquals(hello, text());
		shake();
		String previous = shown();
		shake();
		// No time passes between the two shakes, so the second must leave the text as it was.
		assertEquals("within 300 ms", previous, text());
		// Rolls every 300 ms until a face repeats, giving up after 200 tries; previous then holds
		// the plain face text, which must gain the "+2" suffix.
		for (int i = 0; i < 200 && !text().contains("+"); i++)
		{
			previous = text();
			later(300);
			shake();
			shown();
		}
		assertEquals(previous + "+2", text());
	}

	@Test
	public void calmReadingRearmsAndRestartsTheLimit()
	{
		later(300);
		shake();
		String rolled = text();
		later(400);
		calm();
		later(100);
		shake();
		assertEquals(rolled, text());
		later(200);
		calm();
		shake();
		// Differs even if the same face comes up, because a repeat adds a "+" count to the text.
		assertNotEquals(rolled, text());
	}

	@Test
	public void pauseDropsListenerAndResumeTakesItUp()
	{
		controller.pause();
		assertFalse(sensors.hasListener(activity));
		later(300);
		shake();
		assertEquals(hello, text());
		controller.resume();
		assertTrue(sensors.hasListener(activity, accelerometer));
		shake();
		shown();
	}

	/** Checks that the text is a roll and that the image shows that face; returns the text. */
	private String shown()
	{
		assertTrue(text(), text().matches("[1-6]點(\\+\\d+)?"));
		// Expects dice1 to dice6 as consecutive ids; for example, face '3' maps to dice1 + 2.
		assertEquals(R.drawable.dice1 + text().charAt(0) - '1',
				shadowOf(background()).getCreatedFromResId());
		return text();
	}

	private void shake()
	{
		send(accelerometer, shake = -shake, 0, 0);
	}

	private void calm()
	{
		for (int i = 0; i < 30; i++)
			send(accelerometer, 0, 0, 0);
	}

	private void send(Sensor sensor, float... values)
	{
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(0).build());
	}

	private void later(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text()
	{
		return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
	}

	private Drawable background()
	{
		return activity.findViewById(R.id.imgViewDice).getBackground();
	}
}

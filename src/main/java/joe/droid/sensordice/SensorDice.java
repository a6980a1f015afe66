/*
 * Turns the phone into a die that rolls when shaken. Each accelerometer reading is low-pass
 * filtered into a gravity estimate, and that estimate is subtracted to leave linear acceleration,
 * whose squared magnitude drives shake detection. A shake picks a random face from 0 to 5, shows
 * the matching drawable, and shows text with a count of how many times in a row that face has come
 * up. The listener is registered in onCreate and onResume and removed in onPause.
 */
package joe.droid.sensordice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class SensorDice extends Activity implements SensorEventListener
{
	private SensorManager sensorManager;
	private TextView mResult;
	private ImageView mView;
	private long lastUpdate;

	private int mDiceNo;
	private int mCount;
	private Drawable[] mDice = new Drawable[6];
	private boolean mbShaken = false;
	private Random mRand = new Random();
	private float[] mGravity = new float[3];
	private float[] mLinearAcc = new float[3];

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDice[0] = getResources().getDrawable(R.drawable.dice1);
		mDice[1] = getResources().getDrawable(R.drawable.dice2);
		mDice[2] = getResources().getDrawable(R.drawable.dice3);
		mDice[3] = getResources().getDrawable(R.drawable.dice4);
		mDice[4] = getResources().getDrawable(R.drawable.dice5);
		mDice[5] = getResources().getDrawable(R.drawable.dice6);
		mResult = findViewById(R.id.textView);
		mView = findViewById(R.id.imgViewDice);
		mView.setBackgroundColor(Color.rgb(250, 238, 240));
        // add listener. The listener will be SensorDice (this) class
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		lastUpdate = System.currentTimeMillis();
	}

	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		float p = 0.8f; // Filtering factor
		float accel = 0;
		for (int i = 0; i < 3; i++)
		{
			// The filter keeps 80% of the old gravity estimate and adds 20% of the new reading;
			// the estimate starts at zero, so the first readings count almost entirely as linear
			// acceleration.
			mGravity[i] = p * mGravity[i] + (1 - p) * event.values[i];
			mLinearAcc[i] = event.values[i] - mGravity[i];
			accel += (mLinearAcc[i] * mLinearAcc[i]);
		}

		long actualTime = System.currentTimeMillis();
		// The filter above still updates during this 300 ms hold-off after each roll or settle, so
		// the gravity estimate keeps tracking.
		if (actualTime - lastUpdate < 300)
			return;

		// accel is the squared magnitude, so 71 means about 8.4 m/s² of linear acceleration and
		// 1.7 means about 1.3 m/s².
		if (accel > 71)
		{
			lastUpdate = actualTime;
			mbShaken = true;
			int diceno = mRand.nextInt(6);
			// Repeat count example: face index 2 rolled twice in a row shows "3點+2"; a different
			// face resets the count to 1.
			if (diceno == mDiceNo)
			{
				mCount++;
			} else
			{
				mCount = 1;
				mDiceNo = diceno;
			}				
			String sCount;
			if (mCount<=1)
				sCount = String.format("%d點", diceno+1);
			else
				sCount = String.format("%d點+%d", diceno+1, mCount);
		
  			mView.setBackgroundDrawable(mDice[diceno]);
			mResult.setText(sCount);
 
		} else	if (mbShaken && accel < 1.7)
		{
			// Settling clears the flag and restarts the hold-off.
			lastUpdate = actualTime;
			mbShaken = false;
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	protected void onResume()
	{
		super.onResume();
		sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	protected void onPause()
	{
		// Paired with the registration in onResume.
		sensorManager.unregisterListener(this);
		super.onPause();
	}

}

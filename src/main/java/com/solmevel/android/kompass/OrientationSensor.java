/*
 * Base type for orientation sources that report pitch, roll, azimuth and an integer field, and
 * forward sensor events to a SensorListener between register and unregister. getBestSensor picks
 * the concrete subclass from a preference and the sensors the device offers.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

public abstract class OrientationSensor implements SensorEventListener
{
  public interface SensorListener
  {
    public void onSensorChanged(OrientationSensor source, SensorEvent event);
    public void onAccuracyChanged(Sensor sensor, int accuracy);
  }

  private int instId;
  
  public OrientationSensor() {
    // Random id in the range 0 to Integer.MAX_VALUE, excluding the upper bound.
    instId = (int)(Math.random()*Integer.MAX_VALUE);
  }

  public int getInstanceId() {
	  return instId;
  }

  public abstract double getPitch();
  
  public abstract double getRoll();
  
  public abstract double getAzimuth();
  
  public abstract int getField();
  
  public abstract void register(Activity activity,SensorListener listener, int mode);

  public abstract void unregister();

  public static OrientationSensor getBestSensor(Context context)
  {
	SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
	// The preference is stored as a string; any value that is not an integer makes parseInt throw
	// NumberFormatException.
	int vand = Integer.parseInt(mSettings.getString("pref_sensor", "0"));
	
	if (vand==1)
	{
	  return new AdjustedOrientationSensor();
    }

    // is there a fused sensor?
    SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Without the override, the rotation-vector sensor comes first, then gravity, and
    // RotationSensor is the final fallback.
    if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
    {
      return new RotationSensor();
    }
    
    if (mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null)
      return new AdjustedOrientationSensor();

    return new RotationSensor();
  }
}

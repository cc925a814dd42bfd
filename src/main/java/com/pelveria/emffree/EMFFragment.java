/*
 * Shows the phone's magnetic field strength as text, a scrolling graph and an optional tone,
 * against a user-set range and baseline stored in the default SharedPreferences. onCreate fetches
 * the sensor and seeds preferences on first launch. onResume starts a delayed size check whose
 * UI-thread callback runs initSetup, which builds EMFGraph and Surface, cleans the stored settings
 * and registers sensorEventListener. Each sensor event converts the reading to the chosen unit,
 * updates extremes, text and tone, and posts a graph update. Touch drags edit the range and
 * baseline fields that the listener and handleSound read; onPause unregisters, detaches the
 * surface and saves those fields.
 */
package com.pelveria.emffree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelveria.emffree.dialogs.DiagFrag;
import com.pelveria.emffree.util.AppContext;
import com.pelveria.emffree.util.ScreenHelper;

public class EMFFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Host activity. The package checks in onResume, the size thread and the dialogs all go
	 * through it, so it must be set before onResume.
	 */
	private EMFMain main;
	static final String TAG = EMFFragment.class.getSimpleName();
	
	/**
	 * Window size in pixels, filled by the size thread; onTouch splits the screen into thirds by
	 * width.
	 */
	private int width, height;
	/**
	 * Range bounds as stored strings: min and max belong to unit "0" (mG), mint and maxt to unit
	 * "1". setupScreen parses them into the matching int fields.
	 */
	private String unit_type, min, max, mint, maxt;
	private String orientation;
	/**
	 * Range of the active unit, copied from the int fields on every sensor event and handed to the
	 * graph with each update.
	 */
	private int maxGraph, minGraph;
	private int mode;
	private String baseLine;
	/**
	 * Running sums of readings since the last custom-rate tick, not averages. ValuesForAveraging
	 * divides them by readingCount and then zeroes them.
	 */
	private double emfAvg, xAvg, yAvg, zAvg;	
	/**
	 * Highest and lowest magnitude seen, always in mG whatever the unit, persisted as max_value
	 * and min_value. minimum starts at 5000 so the first smaller reading replaces it.
	 */
	private double peak, minimum;	
	/**
	 * Tone settings read from preferences and handed to each new SoundSystem.
	 */
	private String note, octave, lastNote, lastOctave;	
	private View mainView, background;	
	private SensorManager sensorManager;
	private Sensor emf;
	/**
	 * Surface and graph exist only after initSetup; until then surface is null, which onTouch
	 * checks before anything else.
	 */
	private Surface surface;
	private EMFGraph emfGraph;
	private int moveY;
	/**
	 * Parsed range bounds and baseline in display units. Drags change them live, and saveNewMaxMin
	 * and saveNewBaseline write them back as strings.
	 */
	private int min_int, max_int, mint_int, maxt_int, baseLineValue;
	
	/**
	 * Per colour channel, cma holds the alpha, red, green and blue strings and ca holds the chosen
	 * palette number. Both are indexed by the colour constants below.
	 */
	private String[][] cma = new String[9][4];
	private String[] ca = new String[9];
	private ImageView[] light = new ImageView[9];
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor mEditor;
	
    private LinearLayout surfaceHolder;
    /**
     * threadStarted lets the first sensor event start customRateThread once. saveAllowed stays
     * false until initSetup has run, so onPause can't overwrite stored ranges with the zero values
     * of fields that were never parsed.
     */
    private boolean threadStarted, saveAllowed;
    
    /**
     * touched records which zone the current gesture began in, from ACTION_DOWN to ACTION_UP.
     * sizeCount counts failed size checks and is only ever incremented, so the retry cap spans the
     * fragment's whole life.
     */
    private int touched, sizeCount;
    
	/**
	 * Values of touched: no zone, the three drag zones, or a press claimed by a surface button.
	 */
	private static final int Empty = 0;
	private static final int MinAdjust = 1;
	private static final int MaxAdjust = 2;
	private static final int BaselineAdjust = 3;
	private static final int ButtonTouch = 4;
	/**
	 * Dialog ids of the reset alerts, answered in EMFMain.positiveAlert.
	 */
	public static final int ResetMin = 2;
	public static final int ResetMax = 3;

	/**
	 * Display and state flags, mostly filled by getPreferences; init and graphFromRight start
	 * true.
	 */
	public boolean keep_screen_on, show_graph, showRangeOnGraph, showXYZ, showKey, 
	portrait, show_details, show_range, show_maxmin, paused, sensorOn, 
	locked, baseLineMode, emfSensorAvailable, showEVP, graphFromRight = true, 
	init = true, micAvailable, sound;
	
	/**
	 * Scope value given to emfGraph.autoRangeScope in initSetup.
	 */
	public final int autoRangeMode = 1;
	
	private SoundSystem ss;
	
	/**
	 * customRateMode chooses timer-driven, averaged graph updates over one update per sensor
	 * event. useSoundThreshold turns on the silent band below sThreshold in handleSound.
	 */
	private boolean customRateMode, useSoundThreshold;
	
	private Thread customRateThread, sizeThread, graphThread;
	
	/**
	 * Colour channel indices into ca and cma. getColor also takes them as its line argument to
	 * pick per-line defaults.
	 */
	private static final int xyzColor = 1;
	private static final int rangeColor = 2;
	private static final int maxminColor = 3;
	private static final int baselineColor = 4;
	private static final int emfLineColor = 5;
	private static final int emfColor = 0;
	private static final int xLineColor = 6;
	private static final int yLineColor = 7;
	private static final int zLineColor = 8;
	/**
	 * Sound threshold as a percent of the range, 0 to 100 after checkSoundThreshold.
	 */
	private int sThreshold;	
	
	/**
	 * Latest magnitude and axes, already in the display unit (multiplied by 10 for mG). The
	 * listener writes them and ValuesForAveraging sums them.
	 */
	private double emfX, emfY, emfZ, emfReading;
	
  	/**
  	 * Custom sample rate in samples per second; addSurfaceView sleeps 1000 / sRate ms between
  	 * ticks.
  	 */
  	private float sRate;
	
	private Display display;
	/**
	 * Static and created with the Looper of the thread that initializes the class. Every graph
	 * update is posted here, so the graph and surface are updated on that thread.
	 */
	private static Handler updateHandler = new Handler(); 
	
	/**
	 * Raw preference strings that checkSampleRate, checkSoundThreshold and setNumberOfPoints clean
	 * before use.
	 */
	private String sampleRateMode, sampleRate, autoRange, soundThreshold, numberOfPoints;

	public int gaugeType, audioSource;
	
	/**
	 * y of the drag anchor; onTouch moves it only by the pixels of whole steps taken.
	 */
	private float ty;
	/**
	 * Main-looper handler exposed through getHandler; its handleMessage matches no message codes.
	 */
	private Handler handler;
	
	/**
	 * Number of readings summed since the last average; the synchronized ValuesForAveraging guards
	 * it together with the sums.
	 */
	private int readingCount = 0;
	
	/**
	 * No-argument constructor the framework uses to re-create the fragment; onCreate then fills
	 * main from the activity.
	 */
	public EMFFragment() {	
	}
	
	/**
	 * main is assigned here and again in onCreate from the host activity, so a fragment that the
	 * system re-creates through the empty constructor has it too; onResume, the size thread and
	 * the dialogs all read it.
	 */
	public EMFFragment(EMFMain main) {
		this.main = main;
	}
	
	/**
	 * Casts the host to EMFMain, so any other host activity throws ClassCastException here. The
	 * "settings" flag reads true only until firstLaunch writes it false, so the defaults are
	 * seeded only once per preference store.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		main = (EMFMain) getActivity();
		setHasOptionsMenu(true);
		sensorManager = ((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE));
		emf = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		getSharedPrefs();
		if (sharedPreferences.getBoolean("settings", true)) {
			firstLaunch();
		}
	}

	/**
	 * Debug output under the tag "emf".
	 */
	private void log(String text) {
		Log.d("emf", text);
	}

	/**
	 * Preferences are read before inflating so that keep_screen_on is known. The background view
	 * routes every touch through onTouch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPreferences();
		mainView = inflater.inflate(R.layout.main, container, false);
		background = mainView.findViewById(R.id.back);
		background.setOnTouchListener(this);
		background.setKeepScreenOn(keep_screen_on);
		return mainView;
	}
	
	public EMFMain getMain() {
		return main;
	}

	/**
	 * Uses the app-wide default preferences from AppContext, the same store that setupEdit writes
	 * to.
	 */
	private void getSharedPrefs() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
	}

	/**
	 * Copies the graph's current bounds into the active unit's range, as ints and as strings,
	 * without writing them to preferences.
	 */
	private void storeNewMaxMin() {
		if (unit_type.equals("0")) {
			min_int = emfGraph.getMin();
			max_int = emfGraph.getMax();
			max = Integer.toString(max_int);
			min = Integer.toString(min_int);
		}
		else {
			mint_int = emfGraph.getMin();
			maxt_int = emfGraph.getMax();
			maxt = Integer.toString(maxt_int);
			mint = Integer.toString(mint_int);
		}		
	}

	/**
	 * Last computed averages. A tick that finds no new readings returns these again, so the graph
	 * repeats the last value instead of dropping to zero.
	 */
	private double[] oldAvg = new double[4];
	
	/**
	 * Both fills and drains the averaging sums. With save true it adds the current readings and
	 * returns null; with save false it returns the averages and resets. The listener calls it with
	 * true and the posted tick with false, hence synchronized. Example: readings 10, 20 and 30
	 * give emfAvg 60 and readingCount 3, so the tick returns 20 and zeroes the sums.
	 */
	private synchronized double[] ValuesForAveraging(boolean save) {
		double[] out = new double[4];
		if (save) {
			emfAvg = emfAvg + emfReading;
			xAvg = xAvg + emfX;
			yAvg = yAvg + emfY;
			zAvg = zAvg + emfZ;
			readingCount++;
			return null;
		}
		else {
			if (readingCount != 0) {
				out[0] = emfAvg/readingCount;
				out[1] = xAvg/readingCount;
				out[2] = yAvg/readingCount;
				out[3] = zAvg/readingCount;
				oldAvg[0] = out[0];
				oldAvg[1] = out[1];
				oldAvg[2] = out[2];
				oldAvg[3] = out[3];
				readingCount = 0;
				emfAvg = xAvg = yAvg = zAvg = 0;
				return out;
			}
			else {
				// This is the same array object each time, so a caller that keeps it sees its
				// contents change on the next non-empty tick.
				return oldAvg;
			}
		}	
	}

	/**
	 * Maps a reading onto noteDuration, linearly from maxNoteDuration (1500) at the low end of the
	 * range down to minNoteDuration (100) at rangeMax. value and the range are in the display
	 * unit. Readings below rangeMin give the shortest duration in baseline mode and the longest
	 * otherwise. With a threshold, any duration at or beyond the longest silences the tone.
	 */
	protected void handleSound(double value, int rangeMin, int rangeMax) {
		if (useSoundThreshold) {
			if (rangeMin > value) {
				if (baseLineMode == true) {
					noteDuration = minNoteDuration;					
				}
				else {
					noteDuration = maxNoteDuration;
				}
			}
			else {
				if (baseLineMode == true) {
					// Example: baseline 500, rangeMax 1000 and sThreshold 40 give a threshold of
					// 700. valueCalc folds readings below the baseline upward, so 300 acts as 700.
					// The duration is then 1500 - 1400 * (valueCalc - 700) / 300: 1500 (silent) at
					// 700, and 800 at 850.
					int thresholdCalc = (int) ((rangeMax - baseLineValue) * (sThreshold / 100.0f) + baseLineValue);
					double valueCalc = Math.abs(value - baseLineValue) + baseLineValue;
					// When the threshold reaches rangeMax the divisor would be zero or negative,
					// so 1 is used instead. The slope then becomes 1400 per unit, and a reading
					// just one unit past the threshold reaches the shortest duration.
					if (rangeMax - thresholdCalc <= 0) {
						noteDuration =  maxNoteDuration + ((maxNoteDuration - minNoteDuration) * thresholdCalc / 1)
							+ ((minNoteDuration - maxNoteDuration) / 1) * valueCalc;	
					}
					else {
						noteDuration =  maxNoteDuration + ((maxNoteDuration - minNoteDuration) * thresholdCalc / (rangeMax - thresholdCalc))
							+ ((minNoteDuration - maxNoteDuration) / (rangeMax - thresholdCalc)) * valueCalc;	
					}	
				}
				else {
					// Example: range 0..1000 with sThreshold 50 gives a threshold of 500. A
					// reading of 750 gives 1500 - 1400 * 250 / 500 = 800 and the tone plays. A
					// reading of 400 gives 1780, which is clamped to 1500 and silenced.
					int thresholdCalc = (int) ((rangeMax - rangeMin) * (sThreshold / 100.0f) + rangeMin);
					if (rangeMax - thresholdCalc <= 0) {
						noteDuration =  maxNoteDuration + ((maxNoteDuration - minNoteDuration) * thresholdCalc / 1)
							+ ((minNoteDuration - maxNoteDuration) / 1) * value;	
					}
					else {
						noteDuration =  maxNoteDuration + ((maxNoteDuration - minNoteDuration) * thresholdCalc / (rangeMax - thresholdCalc))
							+ ((minNoteDuration - maxNoteDuration) / (rangeMax - thresholdCalc)) * value;	
					}
				}
			}
			
			// Readings above rangeMax produce durations below the minimum, so they are clamped
			// here.
			if (noteDuration < minNoteDuration) {
				noteDuration = minNoteDuration;
			}
			
			// Reaching the longest duration is the silent state. The tone stops at or below the
			// threshold and resumes once the reading climbs past it.
			if (noteDuration >= maxNoteDuration) {
				noteDuration = maxNoteDuration;
				setSoundState(false);
			}
			else {
				setSoundState(true);
			}
		}
		else {
			// This branch never calls setSoundState; only the duration changes.
			if (rangeMin > value) {
				if (baseLineMode == true) {
					noteDuration = minNoteDuration;					
				}
				else {
					noteDuration = maxNoteDuration;
				}
			}
			else {	
				if (baseLineMode == true) {
					int valueMin = baseLineValue;
					// Folds readings below the baseline to their mirror point above it. With
					// baseline 500 a reading of 350 acts as 650, and with rangeMax 1000 that gives
					// 1500 - 1400 * 150 / 500 = 1080.
					double valueCalc = (Math.abs(value - baseLineValue) + baseLineValue);
					// The divisor falls back to 1 when rangeMax does not exceed the baseline.
					if (rangeMax - valueMin <= 0) {
						noteDuration =  (maxNoteDuration + ((maxNoteDuration - minNoteDuration) * valueMin / 1)
								+ ((minNoteDuration - maxNoteDuration) / 1) * valueCalc);	
					}
					else {
						noteDuration =  (maxNoteDuration + ((maxNoteDuration - minNoteDuration) * valueMin / (rangeMax - valueMin))
								+ ((minNoteDuration - maxNoteDuration) / (rangeMax - valueMin)) * valueCalc);					
					}
				}
				else {
					// Example: for range 0..1000 a reading of 500 gives 1500 - 1400 * 0.5 = 800,
					// and 1000 gives 100. A zero-width range divides by 1 instead of 0.
					int rangeSize = rangeMax - rangeMin;
					if (rangeSize == 0) {
						rangeSize = 1;
					}
					noteDuration =  (maxNoteDuration + ((maxNoteDuration - minNoteDuration) * rangeMin / rangeSize)
							+ ((minNoteDuration - maxNoteDuration) / rangeSize) * value);	
				}
			}

			// Keeps readings outside the range from pushing the interval past either bound.
			if (noteDuration > maxNoteDuration) {
				noteDuration = maxNoteDuration;
			}
			if (noteDuration < minNoteDuration) {
				noteDuration = minNoteDuration;
			}
		}
	}

	/**
	 * ss exists only while the listener is registered with sound on, so calls at other times are
	 * dropped.
	 */
	private void setSoundState(boolean value) {
		if (ss != null) {
			ss.setSoundState(value);
		}
	}

	/**
	 * Writes both units' ranges together, so a drag in one unit also commits the other unit's
	 * current ints.
	 */
	private void saveNewMaxMin() {
		setupEdit();
		mEditor.putString("min", Integer.toString(min_int));
		mEditor.putString("max", Integer.toString(max_int));
		mEditor.putString("mint", Integer.toString(mint_int));
		mEditor.putString("maxt", Integer.toString(maxt_int));
		mEditor.commit();
	}
	
	/**
	 * Persists baseLineValue after a baseline drag and on pause.
	 */
	private void saveNewBaseline() {
		setupEdit();
		mEditor.putString("baseLineValue", Integer.toString(baseLineValue));
		mEditor.commit();
	}
	
	/**
	 * Whole steps of the latest move, computed and applied within the same ACTION_MOVE.
	 */
	private int adjust;
	
	/**
	 * Drag handling. adjust is the number of whole steps from the current y up to the previous y,
	 * so dragging up raises a value. The step is 0.1 per pixel in µT, 0.3 in mG and 0.5 for the
	 * locked baseline: dragging 30 px up in mG adds 9.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (surface == null) {
			return true;
		}
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	// Surface buttons get first claim on a press, and the rest of that gesture is routed
        	// to them.
        	if (surface.buttonDown(event)) {
        		touched = ButtonTouch;
        		break;
        	}
     		ty = event.getY();
     		// screen zones: left third adjusts the minimum, right third the maximum,
     		// the band around the graph centre on the right adjusts the baseline
     		float graphHeight = emfGraph.getHeight();
            float centerY = graphHeight / 2;	
			float topEdge = emfGraph.mY - centerY;
			float bottomEdge = emfGraph.mY + centerY;
			float settingsThreshold = .2f;
			// Taking emfGraph.mY as the graph's vertical centre, y1 and y2 sit 20% of the graph
			// height inside its top and bottom edges. A 1000 px graph centred at 600 has edges at
			// 100 and 1100, so y1 is 300 and y2 is 900.
			float y1 = topEdge + (graphHeight * settingsThreshold);
			float y2 = bottomEdge - (graphHeight * settingsThreshold);
     		if (!locked) {
	            // In baseline mode the min and max zones shrink to the band above y1, which leaves
	            // the right-hand middle band for the baseline. With width 1080 the left zone ends
	            // near x 360 and the right zone starts near x 720.
	            if (baseLineMode) {
	            	if ((event.getX() < (width * .333)) && ty < y1) {
	            		touched = MinAdjust;
	            		break; 
	            	}
	            	else if ((event.getX() > (width * .667)) && (ty < y1)) {
	            		touched = MaxAdjust;
	            		break;
	            	}
	            	else if ((event.getX() > (width * .667)) && (ty > y1) && (ty < y2)) {
	            		touched = BaselineAdjust;
	            		break;
	            	}
	            	touched = Empty;
	            	break;
	            }
	            if (event.getX() < (width * .333)) {
	            	touched = MinAdjust;
	            	break;
	            }
	            else if (event.getX() > (width * .667)) {
	            	touched = MaxAdjust;
	            	break;
	            }
	        	touched = Empty;
	        	break;
            }
     		else if (baseLineMode) {
    			// While locked, only the baseline can be dragged, and only in baseline mode.
    			if ((event.getX() > (width * .667)) && (ty > y1) && (ty < y2)) {
    				touched = BaselineAdjust;
    				break;
    			}
    			touched = Empty;
    			break;
     		}
     		else {
     			touched = Empty;
     			break;
     		}
        case MotionEvent.ACTION_MOVE:
        	if (touched == ButtonTouch) {
        		surface.buttonMove(event);
        		break;
        	}
            moveY = (int) event.getY();
            float step = locked ? .5f : (unit_type.equals("1") ? .1f : .3f);
            adjust = (int) ((ty - moveY) * step);
            // ty moves only by the pixels of the whole steps taken, so the rest of a small move
            // counts toward the next one, alike up and down.
            ty -= adjust / step;
        	// Unlocked drags edit the active unit's range: unit "1" works on mint_int and
        	// maxt_int, and every other unit works on min_int and max_int.
        	if (!locked) {
	        	if (unit_type.equals("1")) {
	            	switch (touched) {
	                case MinAdjust:
	                    // In baseline mode the range stays symmetric. Moving min to 300 with
	                    // baseline 500 sets max to 700, and if min passes the baseline both bounds
	                    // collapse onto it.
	                    if (baseLineMode) {
	    	            	mint_int = mint_int + adjust;
	    	            	maxt_int = Math.abs(baseLineValue - mint_int) + baseLineValue;
	    	            	if (mint_int > baseLineValue || maxt_int < baseLineValue) {
	    	            		mint_int = baseLineValue;
	    	            		maxt_int = baseLineValue;
	    	            	}
	    	            	setLowText(mint_int);
	    	            	setHighText(maxt_int);
	    	            }
	                    else {	   
			            	// Outside baseline mode, min is held between 0 and the current max.
			            	mint_int = mint_int + adjust;
			            	if (mint_int < 0) {
			            		mint_int = 0;
			            	}
			            	else if (mint_int > maxt_int) {
			            		mint_int = maxt_int;
			            	}	                    	
	                		setLowText(mint_int);
	                	}
	                    break;
	                case MaxAdjust:
		                if (baseLineMode) {
		            		// Mirrors min from the new max; a max dragged below the baseline
		            		// collapses both bounds onto the baseline.
		            		maxt_int = maxt_int + adjust;
		                	int difference = Math.abs(baseLineValue - maxt_int);
		            		mint_int = baseLineValue - difference;
			            	if (mint_int > baseLineValue || maxt_int < baseLineValue) {
			            		mint_int = baseLineValue;
			            		maxt_int = baseLineValue;
			            	}
			            	setLowText(mint_int);
			            	setHighText(maxt_int);
		                }
		                else {	   
			            	// Max is kept at 0 or above and no lower than min.
			            	maxt_int = maxt_int + adjust;
			            	if (maxt_int < 0) {
			            		maxt_int = 0;
			            	}
			            	else if (maxt_int < mint_int) {
			            		maxt_int = mint_int;
			            	}
			            	setHighText(maxt_int);
		                }
		                break;
	                case BaselineAdjust: {
	                	// Shifts the whole range by the change actually applied after clamping at
	                	// 0, so its width holds. A baseline of 5 dragged down 9 steps becomes 0,
	                	// and the range moves down by 5.
	                	int currentBaseline = baseLineValue;
	                	baseLineValue = baseLineValue + adjust;
	                	if (baseLineValue < 0) baseLineValue = 0;
	                	int difference = baseLineValue - currentBaseline;
	                	mint_int += difference;
	                	maxt_int += difference;
		            	setLowText(mint_int);
		            	setHighText(maxt_int);
		            	// The baseline label is drawn only while the graph is hidden.
		            	if (!show_graph) setBaseLineText();
		                break;
	                }
	            	}
	            	
	        	}
	        	else {
	            	// Same rules as the branch above, applied to the mG range.
	            	switch (touched) {
	                case MinAdjust:
	                    if (baseLineMode) {
	    	            	min_int = min_int + adjust;
	    	            	max_int = Math.abs(baseLineValue - min_int) + baseLineValue;
	    	            	if (min_int > baseLineValue || max_int < baseLineValue) {
	    	            		min_int = baseLineValue;
	    	            		max_int = baseLineValue;
	    	            	}
	    	            	setLowText(min_int);
	    	            	setHighText(max_int);
	    	            }
	                    else {	   
			            	min_int = min_int + adjust;
			            	if (min_int < 0) {
			            		min_int = 0;
			            	}
			            	else if (min_int > max_int) {
			            		min_int = max_int;
			            	}	                    	
	                		setLowText(min_int);
	                	}
	                    break;
	                case MaxAdjust:
		                if (baseLineMode) {
		            		max_int = max_int + adjust;
		                	int difference = Math.abs(baseLineValue - max_int);
		            		min_int = baseLineValue - difference;
			            	if (min_int > baseLineValue || max_int < baseLineValue) {
			            		min_int = baseLineValue;
			            		max_int = baseLineValue;
			            	}
			            	setLowText(min_int);
			            	setHighText(max_int);
		                }
		                else {	   
			            	max_int = max_int + adjust;
			            	if (max_int < 0) {
			            		max_int = 0;
			            	}
			            	else if (max_int < min_int) {
			            		max_int = min_int;
			            	}
			            	setHighText(max_int);
		                }
		                break;
	                case BaselineAdjust: {
	                	int currentBaseline = baseLineValue;
	                	baseLineValue = baseLineValue + adjust;
	                	if (baseLineValue < 0) baseLineValue = 0;
	                	int difference = baseLineValue - currentBaseline;
	                	min_int += difference;
	                	max_int += difference;
		            	setLowText(min_int);
		            	setHighText(max_int);
		            	if (!show_graph) setBaseLineText();
		                break;
	                }
	            	}
	        	}
        	}
        	else if (touched == BaselineAdjust) {
		    	if (unit_type.equals("1")) {
                	int currentBaseline = baseLineValue;
                	baseLineValue = baseLineValue + adjust;
                	if (baseLineValue < 0) baseLineValue = 0;
                	int difference = baseLineValue - currentBaseline;
                	mint_int += difference;
                	maxt_int += difference;
	            	setLowText(mint_int);
	            	setHighText(maxt_int);
	            	if (!show_graph) setBaseLineText();
		    	}
		    	else {
                	int currentBaseline = baseLineValue;
                	baseLineValue = baseLineValue + adjust;
                	if (baseLineValue < 0) baseLineValue = 0;
                	int difference = baseLineValue - currentBaseline;
                	min_int += difference;
                	max_int += difference;
	            	setLowText(min_int);
	            	setHighText(max_int);
	            	if (!show_graph) setBaseLineText();
		    	}
        	}
        	// Only drags that began in a zone redraw here.
        	if (touched != Empty) {
        		surface.invalidate();
        	}
            break;
        case MotionEvent.ACTION_UP:
        	if (touched == ButtonTouch) {
        		surface.buttonUp(event);
        	}
	        // Range drags persist only while unlocked. Baseline drags persist in either state,
	        // matching what ACTION_MOVE allowed.
	        if (!locked) {
	        	if (touched == MaxAdjust || touched == MinAdjust) {
	        		saveNewMaxMin();
	        	}
	        }
        	if (touched == BaselineAdjust) {
        		saveNewBaseline();
        	}
            break;
        }
        // Every touch redraws and is consumed, so the background never passes it on.
        surface.invalidate();
        return true;		
	}

	/**
	 * In baseline mode both range labels show offsets from the baseline: baseline 500 with range
	 * 300..700 shows "-200" and "+200".
	 */
	private void setHighText(int maxValue) {
		String value = (baseLineMode) ? ("+" + Integer.toString(maxValue - baseLineValue)) : (Integer.toString(maxValue));
		surface.rangeMaxText(value);
	}
	
	private void setLowText(int minValue) {
		String value = (baseLineMode) ? (Integer.toString(minValue - baseLineValue)) : (Integer.toString(minValue));
    	surface.rangeMinText(value);
	}
		
	/**
	 * The feature checks gate registerSensorListener; the rest of setup waits for the size thread
	 * so the window has its size.
	 */
	@Override
	public void onResume() {
		log("onResume()");
		super.onResume();
		PackageManager pm = main.getPackageManager();
		emfSensorAvailable = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		micAvailable = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		setupHandler();
		runSizeThread();
	}

	/**
	 * Rebuilt on each resume.
	 */
	private void setupHandler() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
			}
		};
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Sleeps 800 ms off the UI thread, then reads the window size on the UI thread. A zero size
	 * retries with a new thread, up to five attempts in all, and only a non-zero size reaches
	 * initSetup. An interrupted sleep goes on at once.
	 */
	private void runSizeThread() {
		sizeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				main.runOnUiThread(new Runnable() {
					public void run() {
						// A fragment paused during the wait is not set up; its sensor listener
						// and tone would outlive it.
						if (!isResumed()) return;
						width = ScreenHelper.getWindowWidth(main);
						height = ScreenHelper.getWindowHeight(main);
						if (width != 0 && height != 0) {
							AppContext.setScreenSize(width, height);
							initSetup();
						}
						else {
							sizeCount++;
							log("bad resolution");
							if (sizeCount < 5) {
								runSizeThread();								
							}
						}
					}
				});
			}
		});
		// Marked daemon so the wait doesn't hold up JVM shutdown.
		sizeThread.setDaemon(true);
		sizeThread.start();
	}

	/**
	 * Order matters: preferences must be read before the graph and surface are built, emfGraph
	 * must exist before setGraphParameters sets its line count, the colour channels must be
	 * cleaned before setGraphParameters reads them, and checkSampleRate must set sRate and
	 * customRateMode before addSurfaceView reads them.
	 */
	protected void initSetup() {	
		// Cleared first so that a new custom-rate loop can run.
		paused = false;
		getPreferences();
		// From this point onPause may save the ranges.
		saveAllowed = true;
		emfGraph = new EMFGraph(this);
		surface = new Surface(AppContext.getContext(), this, emfGraph);
		init = true;
		emfGraph.autoRangeScope = autoRangeMode;
		checkColors();
		setGraphParameters();
		checkSoundThreshold();
		checkSampleRate();
		addSurfaceView();
		registerSensorListener(true);
		setupScreen();
		surface.invalidate();
	}
	
	/**
	 * Does nothing when the device lacks the compass feature. Registering starts a fresh
	 * SoundSystem when sound is on, and unregistering stops and drops it. sensorOn mirrors the
	 * requested state.
	 */
	public void registerSensorListener(boolean register) {
		if (emfSensorAvailable) {
			sensorOn = register;
			if (register) {
				sensorManager.registerListener(sensorEventListener, emf, SensorManager.SENSOR_DELAY_UI);
				if (sound) {
					// A new SoundSystem is built on each registration from the current tone
					// preferences.
					ss = new SoundSystem(this, note, octave, lastNote, lastOctave);
					ss.setRunning(true);
				}
			}
			else {
				if (sound && ss != null) {
					ss.setRunning(false);
					ss = null;
				}
				sensorManager.unregisterListener(sensorEventListener, emf);			
			}
		}
	}

	/**
	 * Attaches the surface to the canvas layout. In custom rate mode it also builds the ticking
	 * thread without starting it; the first sensor event starts it.
	 */
	private void addSurfaceView() {
		surfaceHolder = (LinearLayout) mainView.findViewById(R.id.canvas);
		surfaceHolder.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Tick interval in ms: sRate 0.5 gives 2000, and 100 gives 10.
		final long time = (long) ((1 / sRate) * 1000);
		if (customRateMode) {
			customRateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends once onPause sets paused; the interrupt from onPause only cuts
					// the current sleep short.
					while (!paused) {
						// This Thread is never started. post only uses it as a Runnable, so it
						// runs on updateHandler's looper.
						Thread graphUpdate = new Thread(new Runnable() {
							@Override
							public void run() {
								double[] avgValues = ValuesForAveraging(false);
								emfGraph.update(avgValues[0], avgValues[1], avgValues[2], avgValues[3], maxGraph, minGraph);
								surface.invalidate();
							}
						});
						graphUpdate.setDaemon(true);
						updateHandler.post(graphUpdate);
						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
						}
					}
				}
			});
			customRateThread.setDaemon(true);
		}	
	}

	/**
	 * Line colours go to the graph in the order emf, x, y, z, baseline. getPreferences fixes the
	 * emf line's palette number at "0", so that line is always green.
	 */
	private void setGraphParameters() {
		setNumberOfPoints();
		lineColors[0] = getColor(Integer.parseInt(ca[emfLineColor]), emfLineColor);
		lineColors[1] = getColor(Integer.parseInt(ca[xLineColor]), xLineColor);
		lineColors[2] = getColor(Integer.parseInt(ca[yLineColor]), yLineColor);
		lineColors[3] = getColor(Integer.parseInt(ca[zLineColor]), zLineColor);
		lineColors[4] = getColor(Integer.parseInt(ca[baselineColor]), baselineColor);
		emfGraph.applyPaint(lineColors);
	}

	/**
	 * Unregisters the listener but leaves the tone alone; onPause, which runs first, has already
	 * done the full teardown.
	 */
	@Override
	public void onStop() {
		sensorManager.unregisterListener(sensorEventListener, emf);
		super.onStop();
	}
	
	/**
	 * Setting paused ends the custom-rate loop. The surface is removed so that the next initSetup
	 * can add a fresh one to the canvas.
	 */
	@Override
	public void onPause() {
		paused = true;
		registerSensorListener(false);
		killThread(customRateThread);
		killThread(graphThread);
		// A finishing activity stores firstStart for the next launch.
		if (getActivity().isFinishing()) {
			setupEdit();
			mEditor.putBoolean("firstStart", true);
			mEditor.commit();
		}
		if (surface != null) {
			surface.pause();
			LinearLayout parent = (LinearLayout) surface.getParent();
			if (parent != null) {
				parent.removeView(surface);
			}
		}
		// saveAllowed is still false if the size check never reached initSetup.
		if (saveAllowed) {
			saveNewMaxMin();
			saveNewBaseline();
		}
		super.onPause();
	}
	
	/**
	 * Only interrupts; each thread ends through its own paused check.
	 */
	private void killThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Item ids 1 to 5 are the ones matched in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0,1,0,"Preferences").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0,2,1,"Auto Range Mode").setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0,3,2,"Lock Range Adjustment").setIcon(android.R.drawable.ic_lock_lock);
		menu.add(0,4,3,"Instructions").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0,5,4,"Paid Version").setIcon(android.R.drawable.btn_star);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Item 3 is removed and re-added each time the menu is shown, so its label follows locked.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (locked) {
			menu.removeItem(3);
			menu.add(0,3,2,"Unlock Range\nAdjustment").setIcon(android.R.drawable.ic_lock_lock);
		}
		else {
			menu.removeItem(3);
			menu.add(0,3,2,"Lock Range\nAdjustment").setIcon(android.R.drawable.ic_lock_lock);		
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items 2 and 5 open the purchase dialog and item 4 the instructions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	
		case 1: 
			Intent i = new Intent(getActivity(), Preferences.class);  
			getActivity().startActivity(i);
			break;
		case 2:
			DiagFrag.alertDialog(main, DiagFrag.PurchaseID, "Paid Version Required", "Auto Range options available in Paid Version.", "More Info", "Store");
			break;
		case 3:
			// The lock state is stored immediately so it survives a restart; getPreferences reads
			// it back.
			if (locked) {
				locked = false;
				setLockedState();
				toast("Range Adjustment Unlocked", Toast.LENGTH_SHORT);
			}
			else {
				locked = true;
				setLockedState();
				toast("Range Adjustment Locked", Toast.LENGTH_SHORT);
			}
			break;
		case 4:
			DiagFrag.textDialog(main, "Instructions:", getString(R.string.instructions));
			break;
		case 5:
			DiagFrag.alertDialog(main, DiagFrag.PurchaseID, "Purchase Paid Version?", null, "More Info", "Store");
			break;
		// Flips show_graph, stores it and has main reload the fragment.
		case 100:
			if (show_graph) {
				show_graph = false;
				saveShowGraphState();
				removeGraphView();
				main.reloadEMF();
			}
			else {
				init = true;
				show_graph = true;
				saveShowGraphState();
				main.reloadEMF();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void removeGraphView() {		
	}

	private void saveShowGraphState() {
        setupEdit();
        mEditor.putBoolean("show_graph", show_graph);
        mEditor.commit();		
	}

	private void setLockedState() {
        setupEdit();
        mEditor.putBoolean("locked", locked);
        mEditor.commit();	
	}

	private void toast(String text, int duration) {
		Toast.makeText(getActivity(), text, duration).show();
	}
	
	/**
	 * Reads every setting into fields with fallback defaults, replacing any in-memory edits with
	 * the stored strings. Some values are read and then overwritten with fixed ones:
	 * showRangeOnGraph, numberOfPoints, showXYZ, showKey, sampleRateMode and the emf line colour.
	 * Those preferences therefore have no effect here, and customRateMode always ends up false
	 * after checkSampleRate.
	 */
	private void getPreferences() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

		min = sharedPreferences.getString("min", "0");
		max = sharedPreferences.getString("max", "1000");
		mint = sharedPreferences.getString("mint", "0");
		maxt = sharedPreferences.getString("maxt", "100");
		log("maxR = " + max);
		unit_type = sharedPreferences.getString("unit", "0");
		show_details = sharedPreferences.getBoolean("show_details", false); 
		show_range = sharedPreferences.getBoolean("show_range", true);
		show_maxmin = sharedPreferences.getBoolean("show_maxmin", false);
		show_graph = sharedPreferences.getBoolean("show_graph", false);
		graphFromRight = sharedPreferences.getBoolean("graphFromRight", true);
		showRangeOnGraph = sharedPreferences.getBoolean("showRangeOnGraph", false);	
		showRangeOnGraph = false;
		numberOfPoints = sharedPreferences.getString("numberOfPoints", "100");
		numberOfPoints = "100";
		autoRange = sharedPreferences.getString("autoRange", "0");
		baseLine = sharedPreferences.getString("baseLineValue", "500");
		baseLineMode = sharedPreferences.getBoolean("baseLineMode", false);
		locked = sharedPreferences.getBoolean("locked", false);	
		keep_screen_on = sharedPreferences.getBoolean("keep_screen_on", false);
		orientation = sharedPreferences.getString("orientation", "0");
		// Only orientation "0" counts as portrait.
		if (orientation.equals("0")) {
			portrait = true;
		}
		else {
			portrait = false;
		}
		// Extremes are stored as floats in mG.
		peak = sharedPreferences.getFloat("max_value", 0f);
		minimum = sharedPreferences.getFloat("min_value", 5000f);
		showXYZ = sharedPreferences.getBoolean("show_xyz_on_graph", false);
		showXYZ = false;
		showKey = sharedPreferences.getBoolean("showKey", false);
		showKey = false;
		sampleRateMode = sharedPreferences.getString("sampleRateMode", "0");
		sampleRateMode = "0";
		sampleRate = sharedPreferences.getString("sampleRate", "1");
		soundThreshold = sharedPreferences.getString("soundThreshold", "0");
	  	ca[emfColor] = sharedPreferences.getString("output_color", "0");
	  	ca[xyzColor] = sharedPreferences.getString("details_color", "0");
	  	ca[rangeColor] = sharedPreferences.getString("range_color", "0");
	  	ca[maxminColor] = sharedPreferences.getString("maxmin_color", "0");
	  	ca[baselineColor] = sharedPreferences.getString("baseline_color", "0");
	  	ca[emfLineColor] = sharedPreferences.getString("line_color", "4");
	  	ca[emfLineColor] = "0";
	  	ca[xLineColor] = sharedPreferences.getString("lineColorX", "6");
	  	ca[yLineColor] = sharedPreferences.getString("lineColorY", "8");
	  	ca[zLineColor] = sharedPreferences.getString("lineColorZ", "9");
	  	cma[emfColor][0] = sharedPreferences.getString("emf_alpha", "255");
	  	cma[emfColor][1] = sharedPreferences.getString("emf_red", "255");
	  	cma[emfColor][2] = sharedPreferences.getString("emf_green", "255");
	  	cma[emfColor][3] = sharedPreferences.getString("emf_blue", "255");
	  	cma[xyzColor][0] = sharedPreferences.getString("details_alpha", "255");
	  	cma[xyzColor][1] = sharedPreferences.getString("details_red", "255");
	  	cma[xyzColor][2] = sharedPreferences.getString("details_green", "255");
	  	cma[xyzColor][3] = sharedPreferences.getString("details_blue", "255");
	  	cma[rangeColor][0] = sharedPreferences.getString("range_alpha", "255");
	  	cma[rangeColor][1] = sharedPreferences.getString("range_red", "255");
	  	cma[rangeColor][2] = sharedPreferences.getString("range_green", "255");
	  	cma[rangeColor][3] = sharedPreferences.getString("range_blue", "255");
	  	cma[maxminColor][0] = sharedPreferences.getString("maxmin_alpha", "255");
	  	cma[maxminColor][1] = sharedPreferences.getString("maxmin_red", "255");
	  	cma[maxminColor][2] = sharedPreferences.getString("maxmin_green", "255");
	  	cma[maxminColor][3] = sharedPreferences.getString("maxmin_blue", "255");
	  	cma[baselineColor][0] = sharedPreferences.getString("baselineAlpha", "255");
	  	cma[baselineColor][1] = sharedPreferences.getString("baselineRed", "255");
	  	cma[baselineColor][2] = sharedPreferences.getString("baselineGreen", "255");
	  	cma[baselineColor][3] = sharedPreferences.getString("baselineBlue", "255");
	  	cma[emfLineColor][0] = sharedPreferences.getString("line_alpha", "255");
	  	cma[emfLineColor][1] = sharedPreferences.getString("line_red", "255");
	  	cma[emfLineColor][2] = sharedPreferences.getString("line_green", "255");
	  	cma[emfLineColor][3] = sharedPreferences.getString("line_blue", "255");
		cma[xLineColor][0] = sharedPreferences.getString("lineXAlpha", "255");
	  	cma[xLineColor][1] = sharedPreferences.getString("lineXRed", "255");
	  	cma[xLineColor][2] = sharedPreferences.getString("lineXGreen", "255");
	  	cma[xLineColor][3] = sharedPreferences.getString("lineXBlue", "255");
		cma[yLineColor][0] = sharedPreferences.getString("lineYAlpha", "255");
	  	cma[yLineColor][1] = sharedPreferences.getString("lineYRed", "255");
	  	cma[yLineColor][2] = sharedPreferences.getString("lineYGreen", "255");
	  	cma[yLineColor][3] = sharedPreferences.getString("lineYBlue", "255");
		cma[zLineColor][0] = sharedPreferences.getString("lineZAlpha", "255");
	  	cma[zLineColor][1] = sharedPreferences.getString("lineZRed", "255");
	  	cma[zLineColor][2] = sharedPreferences.getString("lineZGreen", "255");
	  	cma[zLineColor][3] = sharedPreferences.getString("lineZBlue", "255");
	  	note = sharedPreferences.getString("note", "0");
	  	lastNote = sharedPreferences.getString("lastNote", "x");
	  	octave = sharedPreferences.getString("octave", "0");
	  	lastOctave = sharedPreferences.getString("lastOctave", "x");
	  	sound = sharedPreferences.getBoolean("sound", false);
	}
	
	/**
	 * Stores showEVP at once.
	 */
	public void changeEVPState(boolean mode) {
		showEVP = mode;
		setupEdit();
		mEditor.putBoolean("showEVP", showEVP);
		mEditor.commit();
	}
	
	/**
	 * Stores gaugeType at once.
	 */
	public void setGaugeType(int type) {
		gaugeType = type;
		setupEdit();
		mEditor.putInt("gaugeType", gaugeType);
		mEditor.commit();
	}
	
	/**
	 * Clamps the stored text before parsing: "" becomes 0, and four or more characters or any
	 * value over 100 become 100. The cleaned text is written back. A zero threshold leaves
	 * useSoundThreshold as it was.
	 */
	private void checkSoundThreshold() {
		if (soundThreshold.equals("")) {
			soundThreshold = "0";
		}
		else if (soundThreshold.length() > 3) {
			soundThreshold = "100";
		}
		else if (Integer.parseInt(soundThreshold) > 100) {
			soundThreshold = "100";
		}
		storeSoundThreshold();

		sThreshold = Integer.parseInt(soundThreshold);
		if (sThreshold != 0) {
			useSoundThreshold = true;
		}
	}

	private void storeSoundThreshold() {
		setupEdit();
		mEditor.putString("soundThreshold", soundThreshold);
		mEditor.commit();
	}
	
	/**
	 * Cleans the rate text: "" or "." becomes 1, and four or more characters or a value over 100
	 * become 100. Negatives become 1, and values below 0.00001, including 0, become 0.00001, which
	 * keeps 1 / sRate finite in addSurfaceView. Example: "1000" becomes "100" by length alone, and
	 * "-5" becomes "1".
	 */
	private void checkSampleRate() {
		if (sampleRate.equals("") || sampleRate.equals(".")) {
			sampleRate = "1";
		}
		else if (sampleRate.length() > 3) {
			sampleRate = "100";
		}
		else if (Float.parseFloat(sampleRate) > 100) {
			sampleRate = "100";
		}
		else if (Float.parseFloat(sampleRate) < 0) {
			sampleRate = "1";
		}
		else if (Float.parseFloat(sampleRate) < 0.00001) {
			sampleRate = "0.00001";
		}
		storeSampleRate();
		sRate = Float.parseFloat(sampleRate);
		if (sampleRateMode.equals("0")) {
			customRateMode = false;
		}
		else {
			customRateMode = true;
		}
	}

	private void storeSampleRate() {
		setupEdit();
		mEditor.putString("sampleRate", sampleRate);
		mEditor.commit();
	}
	
	private int lineCount;

	/**
	 * Cleans the point count: "" becomes 50, six or more characters become 20000, and the rest is
	 * clamped to 20..20000, so "5" becomes "20". emfGraph must already exist.
	 */
	private void setNumberOfPoints() {
		if (numberOfPoints.equals("")) {
			numberOfPoints = "50";
		}
		else if (numberOfPoints.length() > 5) {
			numberOfPoints = "20000";
		}
		else if (Integer.parseInt(numberOfPoints) > 20000) {
			numberOfPoints = "20000";
		}
		else if (Integer.parseInt(numberOfPoints) < 20) {
			numberOfPoints = "20";
		}
		storeNumberOfPoints();
		lineCount = Integer.parseInt(numberOfPoints);
		emfGraph.setLineCount(lineCount);
	}

	private void storeNumberOfPoints() {
		setupEdit();
		mEditor.putString("numberOfPoints", numberOfPoints);
		mEditor.commit();
	}
	
	/**
	 * Colours and the baseline are cleaned first; then the surface gets colours and visibility;
	 * then the range strings are cleaned, parsed, corrected and shown. checkMaxMinValues runs
	 * before the parseInt calls so empty strings never reach them.
	 */
	public void setupScreen() {
		checkColors();
		checkBaselineValue();
		if (!show_graph) {
			setBaseLineText();
			if (baseLineMode) {
				surface.setBaselineVisibility(true);
			}
			else {
				surface.setBaselineVisibility(false);				
			}
		}
		int colorNumber = Integer.parseInt(ca[emfColor]);
		int xyzColorNumber = Integer.parseInt(ca[xyzColor]);
		int rangeColorNumber = Integer.parseInt(ca[rangeColor]);
		int maxminColorNumber = Integer.parseInt(ca[maxminColor]);
		int emfTextColor = getColor(colorNumber, emfColor);
		int xyzTextColor = getColor(xyzColorNumber, xyzColor);
		int rangeMinColor = getColor(rangeColorNumber, rangeColor);
		int rangeMaxColor = getColor(rangeColorNumber, rangeColor);
		int minTextColor = getColor(maxminColorNumber, maxminColor);
		int maxTextColor = getColor(maxminColorNumber, maxminColor);
		int baselineTextColor = getColor(Integer.parseInt(ca[baselineColor]), baselineColor);
		surface.setColors(emfTextColor, xyzTextColor, rangeMinColor, rangeMaxColor, minTextColor, maxTextColor, baselineTextColor);
		checkMaxMinValues();
        if (!show_range) {
        	surface.setRangeVisibility(false);
        }
        else {
        	surface.setRangeVisibility(true);        	
        }
        if (!show_details) {
        	surface.setXYZVisibility(false);
        }
        else {
        	surface.setXYZVisibility(true);
        }
        if (!show_maxmin) {
        	surface.setMaxMinVisibility(false);
        }
        else {
        	surface.setMaxMinVisibility(true);
        }
		min_int = Integer.parseInt(min);
		max_int = Integer.parseInt(max);
		mint_int = Integer.parseInt(mint);
		maxt_int = Integer.parseInt(maxt);
		// A reversed range is swapped and stored, and the re-read keeps the string fields in step
		// with the ints.
		if (min_int > max_int) {
			int temp = max_int;
			max_int = min_int;
			min_int = temp;
			setupEdit();
			mEditor.putString("min", Integer.toString(min_int));
			mEditor.putString("max", Integer.toString(max_int));
			mEditor.commit();
        	getNewMinMaxValues();
		}
		if (mint_int > maxt_int) {
			int temp = maxt_int;
			maxt_int = mint_int;
			mint_int = temp;
			setupEdit();
			mEditor.putString("mint", Integer.toString(mint_int));
			mEditor.putString("maxt", Integer.toString(maxt_int));
			mEditor.commit();
        	getNewMinMaxValues();
		}
		if (baseLineMode) {
			// make both ranges symmetric around the baseline, keeping the wider side
			int halfRange;
			// Example: baseline 500 with 420..550 has the wider low side (80 against 50), so the
			// range becomes 420..580.
			if (Math.abs(baseLineValue - mint_int) > Math.abs(baseLineValue - maxt_int)) {
				halfRange = baseLineValue - mint_int;
			}
			else {
				halfRange = maxt_int - baseLineValue;
			}
			mint_int = baseLineValue - halfRange;
			maxt_int = baseLineValue + halfRange;
			if (Math.abs(baseLineValue - min_int) > Math.abs(baseLineValue - max_int)) {
				halfRange = baseLineValue - min_int;
			}
			else {
				halfRange = max_int - baseLineValue;
			}
			min_int = baseLineValue - halfRange;
			max_int = baseLineValue + halfRange;
			setupEdit();
			mEditor.putString("min", Integer.toString(min_int));
			mEditor.putString("max", Integer.toString(max_int));
			mEditor.putString("mint", Integer.toString(mint_int));
			mEditor.putString("maxt", Integer.toString(maxt_int));
			mEditor.commit();
        	getNewMinMaxValues();
		}
		setRangeText();
	}

	/**
	 * Rebuilds baseLine from the int so that the label and the stored string agree.
	 */
	private void setBaseLineText() {
		baseLine = Integer.toString(baseLineValue);
        String displayText = (unit_type.equals("1")) ? ("Baseline: " + baseLine + " " + getString(R.string.micro)) : ("Baseline: " + baseLine + " mG");
        surface.baselineText(displayText);    	
	}

	private void setRangeText() {
		if (unit_type.equals("0")) {
        	setLowText(min_int);
        	setHighText(max_int);
        }
        else {
        	setLowText(mint_int);
        	setHighText(maxt_int);
        }
	}
	
	/**
	 * Reloads the four range strings after they were committed.
	 */
	private void getNewMinMaxValues() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
		min = sharedPreferences.getString("min", "0");
		max = sharedPreferences.getString("max", "1000");
		mint = sharedPreferences.getString("mint", "0");
		maxt = sharedPreferences.getString("maxt", "100");	
	}

	/**
	 * "", negatives and text longer than eight characters all become 0; the length cap keeps
	 * parseInt within int range. The result is parsed into baseLineValue and stored.
	 */
	private void checkBaselineValue() {
		if (baseLine.equals("")) {
			baseLine = "0";
		}
		else if (baseLine.length() > 8) {
			baseLine = "0";
		}
		else if (Integer.parseInt(baseLine) < 0) {
			baseLine = "0";
		}
		baseLineValue = Integer.parseInt(baseLine);
		setupEdit();
		mEditor.putString("baseLineValue", baseLine);
		mEditor.commit();		
	}
	
	/**
	 * Empty strings become "0". Over eight characters, min and mint become "0" and max and maxt
	 * become "100000". The strings are stored without parsing; setupScreen parses them afterwards.
	 */
	private void checkMaxMinValues() {
		if (min.equals("")) {
			min = "0";
		}
		if (max.equals("")) {
			max = "0";
		}
		if (mint.equals("")) {
			mint = "0";
		}
		if (maxt.equals("")) {
			maxt = "0";
		}
		if (min.length() > 8) {
			min = "0";
		}
		if (max.length() > 8) {
			max = "100000";
		}
		if (mint.length() > 8) {
			mint = "0";
		}
		if (maxt.length() > 8) {
			maxt = "100000";
		}
		setupEdit();
		mEditor.putString("min", min);
		mEditor.putString("max", max);
		mEditor.putString("mint", mint);
		mEditor.putString("maxt", maxt);
		mEditor.commit();
	}
	
	/**
	 * Every write starts here with a fresh editor; callers then commit, which writes
	 * synchronously.
	 */
	private void setupEdit() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
		mEditor = sharedPreferences.edit();	
	}

	/**
	 * Cleans each of the 9×4 channel strings: "" becomes 0, and more than three characters or any
	 * value over 255 become 255. All are then stored. getColor's custom palette parses these, so
	 * this must run before it.
	 */
	private void checkColors() {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 4; j++) {
				if (cma[i][j].equals("")) {
					cma[i][j] = "0";
				}
				else if (cma[i][j].length() > 3) {
					cma[i][j] = "255";
				}
				else if (Integer.parseInt(cma[i][j]) > 255) {
					cma[i][j] = "255";
				}
			}
		}
		storeColors();
	}
	
	private void storeColors() {
		setupEdit();
        mEditor.putString("emf_alpha", cma[emfColor][0]);
        mEditor.putString("emf_red", cma[emfColor][1]);
        mEditor.putString("emf_green", cma[emfColor][2]);
        mEditor.putString("emf_blue", cma[emfColor][3]);

        mEditor.putString("details_alpha", cma[xyzColor][0]);
        mEditor.putString("details_red", cma[xyzColor][1]);
        mEditor.putString("details_green", cma[xyzColor][2]);
        mEditor.putString("details_blue", cma[xyzColor][3]);

        mEditor.putString("range_alpha", cma[rangeColor][0]);
        mEditor.putString("range_red", cma[rangeColor][1]);
        mEditor.putString("range_green", cma[rangeColor][2]);
        mEditor.putString("range_blue", cma[rangeColor][3]);

        mEditor.putString("maxmin_alpha", cma[maxminColor][0]);
        mEditor.putString("maxmin_red", cma[maxminColor][1]);
        mEditor.putString("maxmin_green", cma[maxminColor][2]);
        mEditor.putString("maxmin_blue", cma[maxminColor][3]);

        mEditor.putString("baselineAlpha", cma[baselineColor][0]);
        mEditor.putString("baselineRed", cma[baselineColor][1]);
        mEditor.putString("baselineGreen", cma[baselineColor][2]);
        mEditor.putString("baselineBlue", cma[baselineColor][3]);

        mEditor.putString("line_alpha", cma[emfLineColor][0]);
        mEditor.putString("line_red", cma[emfLineColor][1]);
        mEditor.putString("line_green", cma[emfLineColor][2]);
        mEditor.putString("line_blue", cma[emfLineColor][3]);

        mEditor.putString("lineXAlpha", cma[xLineColor][0]);
        mEditor.putString("lineXRed", cma[xLineColor][1]);
        mEditor.putString("lineXGreen", cma[xLineColor][2]);
        mEditor.putString("lineXBlue", cma[xLineColor][3]);

        mEditor.putString("lineYAlpha", cma[yLineColor][0]);
        mEditor.putString("lineYRed", cma[yLineColor][1]);
        mEditor.putString("lineYGreen", cma[yLineColor][2]);
        mEditor.putString("lineYBlue", cma[yLineColor][3]);

        mEditor.putString("lineZAlpha", cma[zLineColor][0]);
        mEditor.putString("lineZRed", cma[zLineColor][1]);
        mEditor.putString("lineZGreen", cma[zLineColor][2]);
        mEditor.putString("lineZBlue", cma[zLineColor][3]);
        
        mEditor.commit();
	}
	
	/**
	 * Dialog id ResetMax routes the answer to EMFMain.positiveAlert.
	 */
	public void resetMaxDialog() {
		DiagFrag.alertDialog(main, ResetMax, "Reset Max Value?", null, getString(android.R.string.yes), getString(android.R.string.cancel));
	}
	
	public void resetMinDialog() {
		DiagFrag.alertDialog(main, ResetMin, "Reset Min Value?", null, getString(android.R.string.yes), getString(android.R.string.cancel));
	}
	
	/**
	 * Maps a palette number to a colour. Palette 0 depends on the channel: green for the emf line,
	 * red, magenta and cyan for x, y and z, and gray for every other channel. Palette 10 builds a
	 * custom ARGB colour from cma[line], so getColor(10, xLineColor) reads cma[6]. Numbers outside
	 * 0..10 give dark gray.
	 */
	private int getColor(int value, int line) {
		int out;
		switch (value) {
		case 0:
			out = Color.GREEN;
			if (line == emfLineColor) {
				out = Color.GREEN;
			}
			else if (line == xLineColor) {
				out = Color.RED;
			}
			else if (line == yLineColor) {
				out = Color.MAGENTA;
			}
			else if (line == zLineColor) {
				out = Color.CYAN;
			}
			else {
				out = Color.GRAY;				
			}
			break;
		case 1:
			out = Color.WHITE;
			break;
		case 2:
			out = Color.LTGRAY;
			break;
		case 3:
			out = Color.DKGRAY;
			break;
		case 4:
			out = Color.GREEN;
			break;
		case 5:
			out = Color.BLUE;
			break;
		case 6:
			out = Color.RED;
			break;
		case 7:
			out = Color.YELLOW;
			break;
		case 8:
			out = Color.MAGENTA;
			break;
		case 9:
			out = Color.CYAN;
			break;
		case 10:
			out = Color.argb(Integer.parseInt(cma[line][0]), Integer.parseInt(cma[line][1]), Integer.parseInt(cma[line][2]), Integer.parseInt(cma[line][3]));
			break;
		default:
			out = Color.DKGRAY;				
		}	
		return out;
	}

	/**
	 * Writes the full default set and ends with settings=false so onCreate skips this later. After
	 * it runs, getPreferences reads these values instead of its own fallbacks, for example
	 * show_graph true and autoRange "1".
	 */
	private void firstLaunch() {
		setupEdit();
    	mEditor.putString("min", "0");
        mEditor.putString("max", "1000");
    	mEditor.putString("mint", "0");
        mEditor.putString("maxt", "100");
        mEditor.putString("unit", "0");
        mEditor.putString("output_color", "0");
        mEditor.putString("details_color", "0");  
        mEditor.putString("maxmin_color", "0");
        mEditor.putBoolean("show_details", true); 
        mEditor.putString("range_size", "15"); 
        mEditor.putString("range_color", "0");
        mEditor.putString("baseline_size", "20");
        mEditor.putString("baseline_color", "0");
        mEditor.putBoolean("show_range", true);
        mEditor.putBoolean("show_maxmin", false);
        mEditor.putBoolean("locked", false);	
        mEditor.putBoolean("keep_screen_on", false);	

        mEditor.putString("emf_alpha", "255");
        mEditor.putString("emf_red", "255");
        mEditor.putString("emf_green", "255");
        mEditor.putString("emf_blue", "255");

        mEditor.putString("details_red", "255");
        mEditor.putString("range_red", "255");
        mEditor.putString("maxmin_red", "255");

        mEditor.putString("details_green", "255");
        mEditor.putString("range_green", "255");
        mEditor.putString("maxmin_green", "255");

        mEditor.putString("details_blue", "255");
        mEditor.putString("range_blue", "255");
        mEditor.putString("maxmin_blue", "255");

        mEditor.putString("details_alpha", "255");
        mEditor.putString("range_alpha", "255");
        mEditor.putString("maxmin_alpha", "255");
        
        mEditor.putString("line_red", "0");
        mEditor.putString("line_green", "255"); 
        mEditor.putString("line_blue", "0");  
        mEditor.putString("line_alpha", "255"); 
        mEditor.putString("line_color", "0");  
        
        mEditor.putString("baselineAlpha", "255");
        mEditor.putString("baselineRed", "255");
        mEditor.putString("baselineGreen", "255");
        mEditor.putString("baselineBlue", "255");
        
        mEditor.putString("lineColorX", "0");
        mEditor.putString("lineXAlpha", "255");
        mEditor.putString("lineXRed", "255"); 
        mEditor.putString("lineXGreen", "255");  
        mEditor.putString("lineXBlue", "255");
        
        mEditor.putString("lineColorY", "0");
        mEditor.putString("lineYAlpha", "255");
        mEditor.putString("lineYRed", "255"); 
        mEditor.putString("lineYGreen", "255");  
        mEditor.putString("lineYBlue", "255");
        
        mEditor.putString("lineColorZ", "0");
        mEditor.putString("lineZAlpha", "255");
        mEditor.putString("lineZRed", "255"); 
        mEditor.putString("lineZGreen", "255");  
        mEditor.putString("lineZBlue", "255");

        mEditor.putBoolean("show_xyz_on_graph", false);
		mEditor.putBoolean("showKey", false);
        mEditor.putBoolean("baseLineMode", false);

        mEditor.putBoolean("show_graph", true);
        mEditor.putBoolean("graphFromRight", true);
        mEditor.putString("autoRange", "1");
        mEditor.putString("orientation", "0");
        mEditor.putBoolean("showRangeOnGraph", true);

        mEditor.putString("numberOfPoints", "100");
        mEditor.putString("baseLineValue", "500");
        mEditor.putString("note", "a");
		mEditor.putString("octave", "5");
		mEditor.putBoolean("sound", false);

		mEditor.putString("sampleRateMode", "0");
		mEditor.putString("sampleRate", "1");
		mEditor.putString("soundThreshold", "0");
		mEditor.putBoolean("settings", false);

		mEditor.commit();
	}
	
	/**
	 * Resets to the 5000 sentinel so the next reading becomes the new minimum.
	 */
	public void resetMinimum() {
		setupEdit();
		mEditor.putFloat("min_value", 5000f);
		mEditor.commit();
		minimum = 5000;
	}
	
	/**
	 * Resets to 0 so any reading sets a new peak.
	 */
	public void resetMaximum() {
		setupEdit();
		mEditor.putFloat("max_value", 0f);
		mEditor.commit();
		peak = 0;
	}

	/**
	 * Tone interval computed by handleSound and returned by getNoteDuration; the two fields below
	 * bound it.
	 */
	private double noteDuration = 1000;
	private double maxNoteDuration = 1500.0;
	private double minNoteDuration = 100.0;
	/**
	 * Five graph line colours, filled by setGraphParameters.
	 */
	private int[] lineColors = new int[5];

	/**
	 * Converts each magnetic-field event to the display unit and passes it on to the tone, the
	 * stored extremes, the text and the graph.
	 */
	private final SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			double emfX = event.values[0];
			double emfY = event.values[1];
			double emfZ = event.values[2];
			// Magnitude of the three axes: x 30, y 40 and z 0 give 50, shown as 50.0 in unit "1"
			// or as 500 mG.
			double emfReading = Math.sqrt(Math.pow(emfX,2) + Math.pow(emfY,2) + Math.pow(emfZ,2));
			double emfX_mG = emfX * 10;
			double emfY_mG = emfY * 10;
			double emfZ_mG = emfZ * 10;
			double emfReading_mG = emfReading * 10;
			// The active unit decides which range drives the tone and the graph.
			if (unit_type.equals("0")) {
				if (sound) {
					handleSound(emfReading_mG, min_int, max_int);				
				}
				maxGraph = max_int;
				minGraph = min_int;
			}
			else {
				if (sound) {
					handleSound(emfReading, mint_int, maxt_int);				
				}
				maxGraph = maxt_int;
				minGraph = mint_int;
			}
 
			// Extremes are compared in mG in either unit, and each new one is committed at once.
			if (peak < emfReading_mG) {
				peak = emfReading_mG;
				setupEdit();
				mEditor.putFloat("max_value", (float) peak);
				mEditor.commit();
			}
			if (minimum > emfReading_mG) {
				minimum = emfReading_mG;
				setupEdit();
				mEditor.putFloat("min_value", (float) minimum);
				mEditor.commit();	
			}
			if (unit_type.equals("1")) {
				if (baseLineMode) {
					surface.emfText(String.format("%.1f", (emfReading - baseLineValue)) + " " + getString(R.string.micro));					
				}
				else {
					surface.emfText(String.format("%.1f", (emfReading)) + " " + getString(R.string.micro) );					
				}
				surface.xyzText("x: " + String.format("%.1f", (emfX)) + "   y: " + String.format("%.1f", (emfY)) + "   z: " + String.format("%.1f", (emfZ)));
        		// Unit "1" shows the mG extremes divided by 10.
        		surface.minText("Min: " + String.format("%.1f", (minimum/10)) + " " + getString(R.string.micro));
        		surface.maxText("Max: " + String.format("%.1f", (peak/10)) + " " +  getString(R.string.micro));
        		
        		// The locals shadow the fields of the same names, so the fields are set through
        		// EMFFragment.this. The fields hold display-unit values.
        		EMFFragment.this.emfReading = emfReading;
        		EMFFragment.this.emfX = emfX;
        		EMFFragment.this.emfY = emfY;
        		EMFFragment.this.emfZ = emfZ;
        		
        	}
        	else {
        		if (baseLineMode) {
					surface.emfText(String.format("%.0f", (emfReading_mG - baseLineValue)) + " mG" );
        		}
        		else {
					surface.emfText(String.format("%.0f", (emfReading_mG)) + " mG" );
        		}
        		surface.xyzText("x: " + String.format("%.0f", (emfX_mG)) + "   y: " + String.format("%.0f", (emfY_mG)) + "   z: " + String.format("%.0f", (emfZ_mG)));
        		surface.minText("Min: " + String.format("%.0f", (minimum)) + " mG");
        		surface.maxText("Max: " + String.format("%.0f", (peak)) + " mG");
        		
        		EMFFragment.this.emfReading = emfReading_mG;
        		EMFFragment.this.emfX = emfX_mG;
        		EMFFragment.this.emfY = emfY_mG;
        		EMFFragment.this.emfZ = emfZ_mG;
            }
			
			surface.emfReading(EMFFragment.this.emfReading, EMFFragment.this.emfX, EMFFragment.this.emfY, EMFFragment.this.emfZ, minGraph, maxGraph);
			
			if (!customRateMode) {
				// Snapshots this event's values so the posted update can't pick up a later event's
				// values.
				final double pt = EMFFragment.this.emfReading;
				final double eX = EMFFragment.this.emfX;
				final double eY = EMFFragment.this.emfY;
				final double eZ = EMFFragment.this.emfZ;
				final int mnG = minGraph;
				final int mxG = maxGraph;
	    		// Posted to updateHandler rather than started. The graph advances only while
	    		// show_graph is on, but the surface redraws either way.
	    		Thread graphUpdate = new Thread(new Runnable() {
					public void run() {
						if (show_graph) {
							emfGraph.update(pt, eX, eY, eZ, mxG, mnG);
						}
						surface.invalidate();
					}	    			
	    		});
	   			graphUpdate.setDaemon(true);
	   			updateHandler.post(graphUpdate);
			}
			else {
				// The first event in custom rate mode starts the ticking thread; later events only
				// add to the sums.
				if (!threadStarted) {
					threadStarted = true;
					customRateThread.start();
				}
				ValuesForAveraging(true);
			}
			if (customRateMode) {
			   	surface.invalidate();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	   };

		public int getBaselineValue() {
			return baseLineValue;
		}
		
		public boolean getBaseLineMode() {
			return baseLineMode;
		}

	public boolean getShowXYZ() {
		return showXYZ;
	}

	/**
	 * Latest interval computed by handleSound.
	 */
	public double getNoteDuration() {
		return noteDuration;
	}

	/**
	 * Generic string write, committed immediately.
	 */
	public void saveData(String key, String value) {
		setupEdit();
		mEditor.putString(key, value);
		mEditor.commit();
	}

	public boolean getShowKey() {
		return showKey;
	}
	
	/**
	 * Forwards only once initSetup has created the surface.
	 */
	public void onBackPressed() {
		if (surface != null) {
			surface.onBackPressed();
		}
	}
	
	/**
	 * Returns null until initSetup has run.
	 */
	public Surface getSurface() {
		return surface;
	}
}

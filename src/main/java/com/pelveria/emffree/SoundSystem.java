/*
 * Plays one short note over and over on a background daemon thread. The note comes from a one-note
 * RTTTL ringtone file written to internal storage from the configured note and octave, or from a
 * bundled raw sound if that file is absent. The constructor writes the file before starting the
 * thread, so playNote can rely on internalPath and fileExists. Each pass creates a MediaPlayer,
 * starts it and sleeps for the fragment's note duration. setSoundState(false) makes the loop wait
 * on the shared SyncObject until setSoundState(true) notifies it, and setRunning(false) ends the
 * loop and interrupts the thread.
 */
package com.pelveria.emffree;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pelveria.emffree.util.SyncObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class SoundSystem {
	
	private EMFFragment emf;
	
	private String note;
	private String octave;
	private String lastNote;
	private String lastOctave;
	/**
	 * Exit flag for the loop, checked once per pass and set by setRunning(false).
	 */
	private boolean pauseSound;
	private boolean soundState = true;
	private Thread soundThread;
	private String internalPath;
	private boolean fileExists;
	private SyncObject sync;
	
	public SoundSystem(EMFFragment emf, String note, String octave,
								String lastNote, String lastOctave) {
		this.emf = emf;
		this.note = note;
		this.octave = octave;
		this.lastNote = lastNote;
		this.lastOctave = lastOctave;
		sync = new SyncObject();
		
		createSoundFile();
		
		soundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playNote();
			}		
		});
		
		// A daemon thread does not by itself keep the JVM running.
		soundThread.setDaemon(true);
		soundThread.start();
	}

	private void playNote() {
		File soundFile = new File(internalPath + "/note.rtttl");
		
		while (!pauseSound) {		
			int sleepTime = (int) emf.getNoteDuration();
			
			// A new player is made on each pass, and the completion listener releases it once its
			// note ends, so players from short passes can overlap instead of being reused.
			MediaPlayer mp = fileExists ? 
				MediaPlayer.create(emf.getActivity(), Uri.fromFile(soundFile)) :
				MediaPlayer.create(emf.getActivity(), R.raw.a);
			
		    mp.start();
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	           @Override
	           public void onCompletion(MediaPlayer mp) {
	              mp.reset();
	              mp.release();
	           }
	        });			
		    
		    try {
				// An interrupt from killThread cuts this sleep short; the exception is printed and
				// the loop then checks pauseSound again.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!soundState) sync.doWait();
		}
	}

	private void createSoundFile() {
		internalPath = emf.getActivity().getFilesDir().toString();
		
		// "0" means unset: the note defaults to "a" and the octave to "5", and both are saved back
		// through emf.saveData.
		if (note.equals("0")) {
			note = "a";
			emf.saveData("note", note);
		}
		
		if (octave.equals("0")) {
			octave = "5";
			emf.saveData("octave", octave);
		}

		// Only rewrite the note file when the note or octave changed
		if (!lastNote.equals(note) || !lastOctave.equals(octave)) {
			// For note "a" and octave "5" this builds "<a:d=32,o=5,b=800:a;": a name field,
			// defaults of duration 32, octave 5 and 800 beats per minute, then the single note.
			String noteDescription = "<" + note + 
									":d=32,o=" + octave +
									",b=800:" +
									note +
									";";
			FileOutputStream out = null;
			OutputStreamWriter writer = null;
			
			try {
				out = emf.getActivity().openFileOutput("note.rtttl", Context.MODE_PRIVATE); 
				writer = new OutputStreamWriter(out);
				writer.write(noteDescription);
				writer.flush();
				// Stored only once the file is written, so a failed write is tried again
				emf.saveData("lastNote", note);
				emf.saveData("lastOctave", octave);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (writer != null) writer.close();
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		//See if file is good
		File soundFile = new File(internalPath + "/note.rtttl");
		// If no file was ever written, playNote falls back to the bundled raw sound.
		if (soundFile.exists()) {
			fileExists = true;
		} else {
			fileExists = false;
		}
	}

	public void setRunning(boolean start) {
		if (start) {
			pauseSound = false;
		} else {
			pauseSound = true;
			killThread(soundThread);
		}
	}
	
	public void setSoundState(boolean soundCheck) {
		soundState = soundCheck;

		// Only turning sound on wakes the playing thread; turning it off takes effect when the
		// loop next reaches its wait check.
		if (soundState) sync.doNotify();
	}

	private void killThread(Thread threadType) {
		if (threadType != null)
			threadType.interrupt();
	}
}

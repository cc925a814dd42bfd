/*
 * Keeps typed settings in six in-memory maps, one per value type, and saves them in a sectioned
 * text format: a bracketed header line for each type, followed by "key = value" lines. The
 * saveData and getData overloads only touch the maps. Nothing reaches disk until saveDataToFile or
 * saveEncryptedData is called, and restoreDataFromFile or restoreEncryptedData reload the maps
 * from a file. Both save paths build the same text; the encrypted path turns it into UTF-8 bytes
 * and runs them through AES with a key derived from the fixed password, and the matching restore
 * reverses this before parsing. A null file name selects fc.data in the app's internal files
 * directory, and any other name is resolved under the EMF folder on external storage.
 */
package com.pelveria.emffree;

import android.content.Context;
import android.os.Environment;

import com.pelveria.emffree.util.AppContext;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SaveData {

	/**
	 * Internal directory used to build the default data file's path whenever a null file name is
	 * passed.
	 */
	private String internalFileDir = AppContext.getContext().getFilesDir().toString();
	/**
	 * Ends with a slash, so a file name is simply appended; for example "notes.data" becomes
	 * ".../EMF/notes.data".
	 */
	private final String sdCardFileDir = Environment.getExternalStorageDirectory().toString() + "/EMF/";
	private static final String DataFileName = "fc.data";
	/**
	 * Set to true only by checkStorageState, when external storage is mounted.
	 */
	private boolean sdAvailable = false;
	/**
	 * Fixed secret from which generateKey derives the AES key for the encrypted file. Changing it
	 * means files written earlier can no longer be decrypted.
	 */
	private static final String Password = "PASSWORD_PLACEHOLDER";
	
	private HashMap<String, Boolean> booleanMap;
	private HashMap<String, Integer> intMap;
	private HashMap<String, Float> floatMap;
	private HashMap<String, Double> doubleMap;
	private HashMap<String, float[]> floatArrayMap;
	private HashMap<String, String> stringMap;
	/**
	 * Maps each section header, brackets included, to one of the type codes below. It is filled by
	 * setupTypeMap in the constructor and read by both parsers.
	 */
	private HashMap<String, Integer> typeMap;
	
	/**
	 * BooleanData is 0, which is also the starting type in both parsers, so lines that come before
	 * any header are read as booleans.
	 */
	private static final int BooleanData = 0;
	private static final int IntData = 1;
	private static final int FloatData = 2;
	private static final int DoubleData = 3;
	private static final int FloatArrayData = 4;
	private static final int StringData = 5;
	private Context context;
	
	
	private static final String TAG = SaveData.class.getSimpleName();
	
	/**
	 * Creates empty stores only; nothing is read from disk here, so callers must restore
	 * explicitly before reading saved values.
	 */
	public SaveData(Context context) {
		booleanMap = new HashMap<String, Boolean>();
		intMap = new HashMap<String, Integer>();
		floatMap = new HashMap<String, Float>();
		doubleMap = new HashMap<String, Double>();
		floatArrayMap = new HashMap<String, float[]>();
		stringMap = new HashMap<String, String>();
		typeMap = new HashMap<String, Integer>();
		this.context = context;
		setupTypeMap();
	}
	
	/**
	 * Each type has its own map, so one key can hold, for example, both a boolean and a string
	 * without clashing. A later call with the same key and type replaces the earlier value.
	 */
	public void saveData(String key, boolean value) {
		booleanMap.put(key, value);
	}
	
	public void saveData(String key, int value) {
		intMap.put(key, value);
	}
	
	public void saveData(String key, float value) {
		floatMap.put(key, value);
	}
	
	public void saveData(String key, double value) {
		doubleMap.put(key, value);
	}
	
	/**
	 * The array reference itself is stored, so later changes the caller makes to its elements
	 * appear in getData results and in the next save.
	 */
	public void saveData(String key, float[] value) {
		floatArrayMap.put(key, value);
	}
	
	public void saveData(String key, String value) {
		stringMap.put(key, value);
	}
		
	/**
	 * Falls back to defaultValue only when the boolean map has no entry for the key; a value saved
	 * under the same key with another type does not count.
	 */
	public boolean getData(String key, boolean defaultValue) {
		Boolean value = booleanMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	public int getData(String key, int defaultValue) {
		Integer value = intMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	public float getData(String key, float defaultValue) {
		Float value = floatMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	public double getData(String key, double defaultValue) {
		Double value = doubleMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	public String getData(String key, String defaultValue) {
		String value = stringMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	/**
	 * Returns the stored array itself, so changes to it alter what is saved next.
	 */
	public float[] getData(String key, float[] defaultValue) {
		float[] value = floatArrayMap.get(key);
		if (value == null) 
			return defaultValue;
		else 
			return value;
	}

	/**
	 * Uses the same path rule as the save and restore methods. A file that does not exist is
	 * ignored.
	 */
	public void deleteDataFile(String fileName) {
		String fullName;
		
		if (fileName == null) {
			fullName = internalFileDir + "/" + DataFileName;
		} else {
			fullName = sdCardFileDir + fileName;
		}
		
		File file = new File(fullName);
		if (file.exists()) file.delete();
	}
	
	/**
	 * Any existing file at the target path is deleted first. Errors are printed and swallowed, so
	 * the caller gets no signal that the save failed. An external name opens a FileOutputStream,
	 * which needs the EMF folder to exist already; checkStorageState creates it.
	 */
	public void saveDataToFile(String fileName) {
		FileOutputStream outputStream = null;
        OutputStreamWriter out = null;
        String fullName;
        
        if (fileName == null) {
        	fullName = internalFileDir + "/" + DataFileName;
        } else {
        	fullName = sdCardFileDir + fileName;
        }

		File file = new File(fullName);
		if (file.exists()) file.delete();
		
	    try {        	
            if (fileName == null) {
            	outputStream = context.openFileOutput(DataFileName, Context.MODE_PRIVATE);
            } else {
            	outputStream = new FileOutputStream(fullName);
            }
            
            out = new OutputStreamWriter(outputStream);

            // The order of sections is fixed, but within a section keys are written in HashMap
            // iteration order, not in the order they were saved; each line looks like "volume =
            // 5".
            out.write("[Booleans]\n");
            for (String key: booleanMap.keySet()) {
            	out.append(key + " = " + Boolean.toString(booleanMap.get(key)) + "\n");
            }
            
            out.append("\n");
            out.append("[Integers]\n");
            for (String key: intMap.keySet()) {
            	out.append(key + " = " + Integer.toString(intMap.get(key)) + "\n");
            }
            
            out.append("\n");
            out.append("[Floats]\n");
            for (String key: floatMap.keySet()) {
            	out.append(key + " = " + Float.toString(floatMap.get(key)) + "\n");
            }
            
            out.append("\n");
            out.append("[Doubles]\n");
            for (String key: doubleMap.keySet()) {
            	out.append(key + " = " + Double.toString(doubleMap.get(key)) + "\n");
            }
            
            out.append("\n");
            out.append("[Float_Arrays]\n");
            for (String key: floatArrayMap.keySet()) {
            	// For example, {1.0f, 2.5f} is written as "gains = 1.0 2.5".
            	out.append(key + " = " + getFloatArrayString(floatArrayMap.get(key)) + "\n");
            }
            
            out.append("\n");
            out.append("[Strings]\n");
            for (String key: stringMap.keySet()) {
            	out.append(key + " = " + stringMap.get(key) + "\n");
            }
            
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

	}
	
    /**
     * Joins values with single spaces and no trailing separator. An empty array gives "", so its
     * line reads "key = ".
     */
    private String getFloatArrayString(float[] value) {
    	StringBuilder builder = new StringBuilder();
    	for (int i = 0; i < value.length; i++) {
    		if (i == 0) {
    			builder.append(value[i]);
    		} else {
    			builder.append(" ");
    			builder.append(value[i]);
    		}
    	}
       	return builder.toString();
    }

	/**
	 * Returns false and leaves the maps untouched when the file is missing. Otherwise it returns
	 * true once parseFile returns, even if parsing stopped early on an I/O error.
	 */
	public boolean restoreDataFromFile(String fileName) {
		String fullName;
        
        if (fileName == null) {
        	fullName = internalFileDir + "/" + DataFileName;
        } else {
        	fullName = sdCardFileDir + fileName;
        }

		File file = new File(fullName);
		if (file.exists()) { 
			parseFile(file);
			return true;
		} else {
			return false;
		}
	}
	
	//Parse out name and value from file
	private void parseFile(File file) {
	    FileInputStream inputStream = null;
	    InputStreamReader streamReader = null;
	    BufferedReader bufferedReader = null;
	    
	    int type = 0;
	    String key = null;
	    boolean booleanValue;
	    int intValue;
	    float floatValue;
	    double doubleValue;
	    float[] floatArrayValue;
	    String stringValue;
	    
	    // The maps are cleared before reading, so a restore replaces all earlier contents, and
	    // keys missing from the file are lost.
	    booleanMap.clear();
	    intMap.clear();
	    floatMap.clear();
	    doubleMap.clear();
	    floatArrayMap.clear();
	    stringMap.clear();
	    
	    try {
	    	inputStream = new FileInputStream(file);
	    	streamReader = new InputStreamReader(inputStream);
	    	bufferedReader = new BufferedReader(streamReader);
	    	
	        String line;
	        String[] sections;
	    	
	        while ((line = bufferedReader.readLine()) != null) {
		    	// Splitting on runs of spaces and '=' turns "volume = 5" into ["volume", "5"] and
		    	// a header into one element. Because of this, a string value "hello  world" comes
		    	// back as "hello world".
		    	sections = line.split("[ =]+");
		    	
		    	// A header or blank line has no "="; a key saved with an empty value does
		    	if (sections.length == 1 && !line.contains("=")) {
		    		// A blank separator line splits to [""], so the current type is kept.
		    		if (!sections[0].equals("")) 
		    			type = typeMap.get(sections[0]);
		    		continue;
		    	}
		    	
		    	key = sections[0];
		    	// The type stays in force for every line until the next header changes it.
		    	switch (type) {
		    	case BooleanData:
		    		booleanValue = Boolean.parseBoolean(sections[1]);
		    		booleanMap.put(key, booleanValue);
		    		continue;
		    	case IntData:
		    		intValue = Integer.parseInt(sections[1]);
		    		intMap.put(key, intValue);
		    		continue;
		    	case FloatData:
		    		floatValue = Float.parseFloat(sections[1]);
		    		floatMap.put(key, floatValue);
		    		continue;
		    	case DoubleData:
		    		doubleValue = Double.parseDouble(sections[1]);
		    		doubleMap.put(key, doubleValue);
		    		continue;
		    	case FloatArrayData:
		    		floatArrayValue = parseFloatArray(sections);
		    		floatArrayMap.put(key, floatArrayValue);
		    		continue;
		    	case StringData:
		    		stringValue = parseStringArray(sections);
		    		stringMap.put(key, stringValue);
		    	}
	        }
	        streamReader.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Rejoins everything after the key with single spaces. For ["name"], which is what an empty
	 * saved value gives, the loop runs zero times and the result is "".
	 */
	private String parseStringArray(String[] sections) {
		StringBuilder builder = new StringBuilder();
    	for (int i = 0; i < sections.length - 1; i++) {
    		builder.append(sections[i + 1]);
    		if (i != sections.length - 2) builder.append(" ");
    	}
       	return builder.toString();
     }

	/**
	 * Each element after the key becomes one float: ["gains", "1.0", "2.5"] gives {1.0f, 2.5f},
	 * and ["gains"] gives an empty array.
	 */
	private float[] parseFloatArray(String[] sections) {
		float[] data = new float[sections.length - 1];
    	for (int i = 0; i < data.length; i++) {
    		data[i] = Float.parseFloat(sections[i + 1]);
    	}
       	return data;
		
	}

	/**
	 * These keys must match the header text both writers emit exactly, or the parsers will not
	 * find the section type.
	 */
	private void setupTypeMap() {
		typeMap.put("[Booleans]", BooleanData);
		typeMap.put("[Integers]", IntData);
		typeMap.put("[Floats]", FloatData);
		typeMap.put("[Doubles]", DoubleData);
		typeMap.put("[Float_Arrays]", FloatArrayData);
		typeMap.put("[Strings]", StringData);
	}
	
	
	private void log(String msg) {
	}

	public boolean saveNeeded() {
		return saveNeeded;
	}
	
	/**
	 * Reports the flag that checkStorageState sets.
	 */
	public boolean sdAvailable() {
		return sdAvailable;
	}
	
	/**
	 * When storage is mounted, marks it as available and creates the EMF folder along with any
	 * missing parents, so external file names can be opened for writing.
	 */
	private void checkStorageState() {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    sdAvailable = true;
		    //See if folder exists
		    File destDir = new File(sdCardFileDir);
		    if (!destDir.exists()) {
		         destDir.mkdirs();
		    }
		};
	}
	
	private boolean saveNeeded = false;

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit output yields 16 bytes, an AES-128 key.
     * The same password always yields the same bytes, so saving and restoring can each derive the
     * key on their own.
     */
    public static byte[] generateKey(String password) throws Exception
    {
        byte[] keyStart = password.getBytes("UTF-8");

        // Salted with the password itself, so the derived key is always the same
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey skey = factory.generateSecret(new PBEKeySpec(password.toCharArray(), keyStart, 1000, 128));
        return skey.getEncoded();
    }
    
    /**
     * The "AES" transformation string and the key must be identical in decodeFile, or doFinal
     * there fails.
     */
    public static byte[] encodeFile(byte[] key, byte[] fileData) throws Exception
    {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return cipher.doFinal(fileData);
    }
    
    /**
     * Throws from doFinal when the bytes were not produced by encodeFile with the same key;
     * restoreEncryptedData catches this.
     */
    public static byte[] decodeFile(byte[] key, byte[] fileData) throws Exception
    {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(fileData);
    }

    /**
     * Uses the same default path, fc.data, as the plain-text save, so a file must be read back
     * with the restore method that matches how it was written. Errors are printed and swallowed.
     */
    public void saveEncryptedData(String fileName) {    	
    	String fullName;
        
        if (fileName == null) {
        	fullName = internalFileDir + "/" + DataFileName;
        } else {
        	fullName = sdCardFileDir + fileName;
        }

    	File aFile = new File(fullName);
    	if (aFile.exists()) aFile.delete();
    	
    	BufferedOutputStream outStream = null;

		byte[] byteData = getByteData();
		
    	try {
    		outStream = new BufferedOutputStream(new FileOutputStream(aFile));
			outStream.write(encodeFile(generateKey(Password), byteData));
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Builds exactly the text that saveDataToFile writes, but in memory, and returns it as UTF-8
     * bytes ready to be encrypted.
     */
    private byte[] getByteData() {	
    	StringBuilder builder = new StringBuilder();
    	
        builder.append("[Booleans]\n");
        for (String key: booleanMap.keySet()) {
        	boolean data = booleanMap.get(key);
        	builder.append(key).append(" = ").append(Boolean.toString(data)).append("\n");
        }
        
        builder.append("\n");
        builder.append("[Integers]\n");
        for (String key: intMap.keySet()) {
        	int data = intMap.get(key);
           	builder.append(key).append(" = ").append(Integer.toString(data)).append("\n");
        }
        
        builder.append("\n");
        builder.append("[Floats]\n");
        for (String key: floatMap.keySet()) {
        	float data = floatMap.get(key);
           	builder.append(key).append(" = ").append(Float.toString(data)).append("\n");
        }
        
        builder.append("\n");
        builder.append("[Doubles]\n");
        for (String key: doubleMap.keySet()) {
        	double data = doubleMap.get(key);
           	builder.append(key).append(" = ").append(Double.toString(data)).append("\n");
        }
        
        builder.append("\n");
        builder.append("[Float_Arrays]\n");
        for (String key: floatArrayMap.keySet()) {
        	float[] data = floatArrayMap.get(key);
           	builder.append(key).append(" = ").append(getFloatArrayString(data)).append("\n");
        }
        
        builder.append("\n");
        builder.append("[Strings]\n");
        for (String key: stringMap.keySet()) {
        	String data = stringMap.get(key);
           	builder.append(key).append(" = ").append(data).append("\n");
        }
       	
    	String fileContent = builder.toString();

		byte[] byteFile = null;
		
		try {
			byteFile = fileContent.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return byteFile;
	}

    
    
	/**
	 * Unlike restoreDataFromFile, this reports nothing back; a missing file leaves the maps as
	 * they are. The whole file is read into one buffer sized from its length.
	 */
	public void restoreEncryptedData(String fileName) {
		String fullName;
        
        if (fileName == null) {
        	fullName = internalFileDir + "/" + DataFileName;
        } else {
        	fullName = sdCardFileDir + fileName;
        }

		File file = new File(fullName);
		if (file.exists()) {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				
				byte[] bytes = new byte[(int)file.length()];
		        inStream.read(bytes);
		        byte[] decrypted = decodeFile(generateKey(Password),bytes );
				
				String source = new String(decrypted, "UTF-8");
				
				parseData(source);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally	{
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Unlike parseFile, this does not clear the maps first. Entries read from the file overwrite
	 * matching keys, and in-memory keys absent from the file survive.
	 */
	private void parseData(String source) {
	    int type = 0;

	    String key = null;
	    boolean booleanValue;
	    int intValue;
	    float floatValue;
	    double doubleValue;
	    float[] floatArrayValue;
	    String stringValue;
    	String[] sections;
    	
    	// Blank lines become "", which split to [""] and are skipped without changing the type.
    	String[] lines = source.split("[\n]");
    	
    	for (int i = 0; i < lines.length; i++) {
	    	sections = lines[i].split("[ =]+");
	    	
	    	// A header or blank line has no "="; a key saved with an empty value does
	    	if (sections.length == 1 && !lines[i].contains("=")) {
	    		if (!sections[0].equals("")) 
	    			type = typeMap.get(sections[0]);
	    		continue;
	    	}
	    	
	    	key = sections[0];
	    	// Here break plays the same role as continue does in parseFile, since nothing follows
	    	// the switch in the loop body.
	    	switch (type) {
	    	case BooleanData:
	    		booleanValue = Boolean.parseBoolean(sections[1]);
	    		booleanMap.put(key, booleanValue);
	    		break;
	    	case IntData:
	    		intValue = Integer.parseInt(sections[1]);
	    		intMap.put(key, intValue);
	    		break;
	    	case FloatData:
	    		floatValue = Float.parseFloat(sections[1]);
	    		floatMap.put(key, floatValue);
	    		break;
	    	case DoubleData:
	    		doubleValue = Double.parseDouble(sections[1]);
	    		doubleMap.put(key, doubleValue);
	    		break;
	    	case FloatArrayData:
	    		floatArrayValue = parseFloatArray(sections);
	    		floatArrayMap.put(key, floatArrayValue);
	    		break;
	    	case StringData:
	    		stringValue = parseStringArray(sections);
	    		stringMap.put(key, stringValue);
	    	}
    	}
	}

}

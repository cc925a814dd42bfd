/*
 * A static holder for the application context, the screen size and the main object, shared by
 * every caller. The getters return null or zero until saveContext, setScreenSize or saveMain has
 * run.
 */
package com.pelveria.emffree.util;

import android.app.Application;
import android.content.Context;

import com.pelveria.emffree.EMFMain;

public class AppContext extends Application {

    private static Context context;
    
    private static float screenWidth;
    private static float screenHeight;
    
    
    private static EMFMain emf;

    public static void saveContext(Context app) {
        context = app;
    }

    public static Context getContext() {
        return context;
    }
    
    public static void setScreenSize(float w, float h) { 
    	
       screenWidth = w;
       screenHeight = h;
   		}
   		 
   public static float getScreenWidth() {
	return screenWidth;
}

public static float getScreenHeight() {
	return screenHeight;
}

public static void saveMain(EMFMain main) {
    	
        emf = main;
		}
    
    public static EMFMain getMain() {
       
        return emf;
		}
}

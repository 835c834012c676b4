/*
 * Saves and reads the region code as an int under q1_region_name in the private q1SdkData
 * preferences, using SdkInternal's context.
 */
package com.q1.sdk.internal.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.internal.SdkInternal;

/**
 * Persists the selected region code.
 */

public class RegionStore {


    public static  int getRegion(){
        int regionCode = 0;
        try {
            SharedPreferences shared = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData",
                    Context.MODE_PRIVATE);
            // Returns 0 when nothing was saved, and also when any exception occurs, such as a
            // missing context.
            regionCode =  shared.getInt("q1_region_name",0);
        }catch (Exception e){
        }
        return regionCode;
    }

    public static  boolean saveRegion(int regionCode){
        SharedPreferences shared = SdkInternal.getInstance().getContext().getSharedPreferences("q1SdkData",
                Context.MODE_PRIVATE);
        // commit() writes synchronously and returns whether the write succeeded. Unlike getRegion,
        // exceptions here are not caught.
        return shared.edit().putInt("q1_region_name", regionCode).commit();
    }
}

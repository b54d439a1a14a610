/*
 * Lets osmdroid use the app's own strings and images where the app defines them, and falls back to
 * osmdroid's defaults otherwise. Each lookup takes the name of the requested osmdroid constant and
 * reads the static field of that name from the app's R.string or R.drawable class by reflection.
 * Any failure, such as no field with that name, goes to the superclass.
 */
package com.zalledor.upmove.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import java.lang.reflect.Field;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

    private final Context mContext;

    public ResourceProxyImpl(Context pContext) {
        super(pContext);
        mContext = pContext;
    }

    @Override
    public String getString(final ResourceProxy.string pResId) {
        try {
            final Field field = com.zalledor.upmove.R.string.class.getDeclaredField(pResId.name());
            // getInt(null) works because R fields are static; e.g. a constant named foo resolves
            // to the int in R.string.foo.
            final int id = field.getInt(null);
            return mContext.getString(id);
        } catch (Exception e) {
            return super.getString(pResId);
        }
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
        try {
            final Field field = com.zalledor.upmove.R.drawable.class.getDeclaredField(pResId.name());
            final int id = field.getInt(null);
            return BitmapFactory.decodeResource(mContext.getResources(), id);
        } catch (Exception e) {
            return super.getBitmap(pResId);
        }
    }
    
    @Override
    public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
        try {
            final Field field = com.zalledor.upmove.R.drawable.class.getDeclaredField(pResId.name());
            final int id = field.getInt(null);
            return mContext.getResources().getDrawable(id); 
        } catch (Exception e) {
            return super.getDrawable(pResId);
        }
    }
    
}

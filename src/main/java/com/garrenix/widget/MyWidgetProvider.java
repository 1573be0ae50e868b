/*
 * Builds the home-screen widget that shows one status text, chosen by the category each widget
 * instance was configured with. buildUpdate reads per-widget keys from the widget_pref preferences
 * written by WidgetConfig, styles the text and background, queries a SQLite database picked from
 * the category and the device language, and wires two tap targets. The refresh button sends a
 * broadcast with no action back to this provider, which onReceive turns into updateWidget and so a
 * fresh buildUpdate. onUpdate does the same for every id the system passes, and onDeleted drops
 * the preference keys of removed widgets.
 */
package com.garrenix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.Main;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;

import java.util.Arrays;
import java.util.Locale;

public class MyWidgetProvider extends AppWidgetProvider  {
	
	static final String LOG_TAG = "myLogs";
		
	/**
	 * Base database name; for ordinary categories the language code is appended, e.g. statuses_en
	 * under an English default locale.
	 */
	private static final String DB = "statuses";	
	private static final String TABLE_NAME = "statuses";
	/**
	 * Column names read from the status tables; STATUS_ID names the code column, which also orders
	 * the log query.
	 */
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	private static final String STATUS_TIME = "data";
	
	/**
	 * Database used for categories 100 and 101; its tables mystatuses and statuslog serve 101 and
	 * 100 respectively.
	 */
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_MY = "mystatuses";
		
	
	private static final String TABLE_LOG = "statuslog";	
	
	/**
	 * Extra columns fetched by the log query; buildUpdate reads only the status text from that
	 * row.
	 */
	private static final String NET_VK = "vk";
	private static final String NET_OK = "ok";
	private static final String NET_MM = "mm";
	private static final String NET_FB = "fb";
	private static final String NET_TW = "tw";
	
	
	/**
	 * Static, so each buildUpdate call overwrites them with the values of the widget being built;
	 * they are read only inside that same call.
	 */
	static String DB_NAME;
	static int Category;
	static String Cat_Select;
	
	//actions	
	static final String KEY_STATUS = "status";
	/**
	 * Extra keys on the intent that opens MyStatusActivity: the shown status under KEY_STATUS and
	 * the value 1 under this key.
	 */
	static final String KEY_ACT = "act";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
      // Each id gets its own RemoteViews because preferences, and so the query and styling, are
      // stored per widget.
      for (int appWidgetId : appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetId,
            buildUpdate(context, appWidgetId));        
      }
    }

    @Override
    public void onEnabled(Context context) {
      super.onEnabled(context);
    }

    /**
     * Rebuilds a single widget; called by onReceive after a refresh tap and by WidgetConfig once
     * settings are saved.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
      Log.d(LOG_TAG, "updateWidget " + appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId,
            buildUpdate(context, appWidgetId));
    }

    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
      super.onDeleted(context, appWidgetIds);
      Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));

      // удаляем Preferences
      SharedPreferences.Editor editor = context.getSharedPreferences(
          WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE).edit();
      // Removes the same six per-widget keys WidgetConfig.onClick writes, each being prefix plus
      // id, e.g. widget_theme_7 for widget 7.
      for (int widgetID : appWidgetIds) {
        editor.remove(WidgetConfig.WIDGET_THEME + widgetID);
        editor.remove(WidgetConfig.WIDGET_THEME_SELECT + widgetID);
        editor.remove(WidgetConfig.WIDGET_COLOR + widgetID);
        editor.remove(WidgetConfig.WIDGET_SHAPE + widgetID);
        editor.remove(WidgetConfig.WIDGET_SHAPE_FLAG + widgetID);
        editor.remove(WidgetConfig.WIDGET_TEXTSIZE + widgetID); 
        
      }
      // commit writes the removals synchronously before the callback returns.
      editor.commit();
    }

    
    public static RemoteViews buildUpdate(Context context, int appWidgetId) {
    	
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
            R.layout.widget_layout);
        // Читаем параметры Preferences
        SharedPreferences widgetPreferences = context.getSharedPreferences(
            WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE);
        // Defaults apply to a widget never configured: category 0, selection "1", the #0101A1 text
        // color, size 14 and the default drawable.
        Category = widgetPreferences.getInt(WidgetConfig.WIDGET_THEME + appWidgetId, 0);
        Cat_Select = widgetPreferences.getString(WidgetConfig.WIDGET_THEME_SELECT + appWidgetId,  "1");
        int textColor = widgetPreferences.getInt(WidgetConfig.WIDGET_COLOR + appWidgetId, Color.parseColor("#0101A1"));
        float textSize =  widgetPreferences.getFloat(WidgetConfig.WIDGET_TEXTSIZE + appWidgetId, 14);
        
        // setFloat invokes TextView.setTextSize with the stored size, which that method takes in
        // sp.
        widgetView.setFloat(R.id.update_text, "setTextSize", textSize);
    	widgetView.setTextColor(R.id.update_text, textColor);
    			   	      
        // Flag 0 means shape holds a drawable resource id; flag 1, stored once a color was picked
        // in WidgetConfig, means it holds an ARGB color int.
        int flag = widgetPreferences.getInt(WidgetConfig.WIDGET_SHAPE_FLAG + appWidgetId, 0);
        int shape = widgetPreferences.getInt(WidgetConfig.WIDGET_SHAPE + appWidgetId, R.drawable.appwidget_bg);
        	if (flag == 0){        	
        	widgetView.setInt(R.id.layout, "setBackgroundResource", shape);
        	}else{        	
        	widgetView.setInt(R.id.layout, "setBackgroundColor", shape); 
            }         
          
    	String DB_Lang = Locale.getDefault().getLanguage();
    	// Categories 100 and 101 read the user's own database; all others read the
    	// language-specific one, e.g. statuses_de under a German locale.
    	if (Category == 100 || Category == 101)
    		DB_NAME = DB_MY;
    	else
    		DB_NAME = DB + "_" + DB_Lang;
           
    	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, DB_NAME);
        // подключаемся к БД
        SQLiteDatabase db = dbOpenHelper.openDataBase();
        Cursor c = null;
        boolean Check = false;
        boolean done = false;
        String StatusName = "";        

        // Category 0 draws from the whole statuses table and 101 from mystatuses; 100 reads the
        // newest log row; -1 and every other value filter statuses by category.
        if (Category == 0 || Category == 101) {

        // получаем данные из курсора
        String FAV_TABLE_NAME = TABLE_NAME;
        if (Category == 101) FAV_TABLE_NAME = TABLE_MY;
        // retry until a status no longer than 140 characters is found
        while (done == false) {
            // RANDOM() LIMIT 1 is passed as the ORDER BY clause, so each pass yields one random
            // row or none.
            c = db.query(FAV_TABLE_NAME, new String[]{STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, "length(" + STATUS_TEXT + ") < 141", null, null, null, "RANDOM() LIMIT 1");
            Check = c.moveToFirst();
            	if (Check)
            	{
            		// The query draws only rows of at most 140 characters, so the loop ends on
            		// such a row or on an empty result (none of them), which leaves Check false.
            		if(c.getString(2).length() < 141)
            		{
            		StatusName = c.getString(2);
            	    done = true;
            		}            		
            	}
            	else
            		done = true;
            c.close();
        }
        }else
        	if(Category == 100){
        		// Highest code first, so the single row returned is the newest log entry; only its
        		// status text at index 1 is used.
        		c = db.query(TABLE_LOG, new String[]{STATUS_ID, STATUS_TEXT, NET_VK, NET_OK, NET_MM, NET_FB, NET_TW, STATUS_TIME}, null, null, null, null, "code DESC LIMIT 1");
        		Check = c.moveToFirst();
        		StatusName = Check ? c.getString(1) : StatusName;
        		c.close();
        	}else
        	{
        		while (done == false) {       
            		// -1 means several categories were chosen; Cat_Select holds their comma-joined
            		// values from WidgetConfig and is placed inside IN (...).
            		if (Category == -1){
            			c = db.rawQuery("SELECT " +STATUS_ID+", "+STATUS_CATEGORY+", "+STATUS_TEXT+ " FROM " +TABLE_NAME+ " WHERE category IN (" +Cat_Select+ ") AND length(" +STATUS_TEXT+ ") < 141 ORDER BY RANDOM() LIMIT 1", null);
            		}
            		else
            		{
            			// A single category is matched with like against its number, e.g. category
            			// 5 gives category like '5'.
            			c = db.query(TABLE_NAME, new String[]{STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, STATUS_CATEGORY + " like " + "'" + Category + "'" + " AND length(" + STATUS_TEXT + ") < 141", null, null, null, "RANDOM() LIMIT 1");
            		}

                Check = c.moveToFirst();
            	if (Check)
            	{ 
            		if(c.getString(2).length() < 141){
            		StatusName = c.getString(2);
            		done = true;
            		}
            	}
            	else
            		done = true;
            	c.close();
            }
        }	        
            // закрываем подключение к БД
            dbOpenHelper.close();
            
        // For category 100 the text is prefixed with the widget_mystatus string; Check false means
        // the query returned no row.
        if (Category == 100) {
        	if (!Check)
				widgetView.setTextViewText(R.id.update_text, context.getString(R.string.nohistory));
			else
				widgetView.setTextViewText(R.id.update_text, context.getString(R.string.widget_mystatus) +" "+ StatusName);
		}else{
        	if (!Check)
        		widgetView.setTextViewText(R.id.update_text, context.getString(R.string.nofvr));
        	else
        		widgetView.setTextViewText(R.id.update_text, StatusName);
        }
        
        PendingIntent pIntent;
        // FLAG_IMMUTABLE exists from API 23, so older devices get only FLAG_UPDATE_CURRENT. Using
        // appWidgetId as request code keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	 pIntent = PendingIntent.getBroadcast(context,
                     appWidgetId, new Intent(context, MyWidgetProvider.class)
                     .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),    		
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
        	 pIntent = PendingIntent.getBroadcast(context,
                     appWidgetId, new Intent(context, MyWidgetProvider.class)
                     .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),    		
              PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The broadcast carries no action, which is what onReceive checks before rebuilding this
        // widget.
        widgetView.setOnClickPendingIntent(R.id.refresh, pIntent);

       
        Intent openIntent;
        // done is set only in the random-draw branches, so for category 100 a tap on the text
        // opens Main even when a log entry is shown.
        if (done && Check)
        {
        	openIntent = new Intent(context, MyStatusActivity.class);
        	openIntent.putExtra(KEY_STATUS, StatusName);
            openIntent.putExtra(KEY_ACT, 1);        	
        }
        else
        	openIntent = new Intent(context, Main.class);
        	
        openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	pIntent = PendingIntent.getActivity(context, appWidgetId, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
        	pIntent = PendingIntent.getActivity(context, appWidgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        widgetView.setOnClickPendingIntent(R.id.update_text, pIntent);

        return widgetView;
      }
    
   
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        // An intent with no action is the refresh broadcast built in buildUpdate; -1 marks a
        // missing widget id, in which case nothing is rebuilt.
        if (intent.getAction() == null) {
        	int appWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
           
            if ( appWidgetID != -1) {        
            	AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                updateWidget(context, widgetManager, appWidgetID);
             }
        } else super.onReceive(context, intent);
    }
    
}

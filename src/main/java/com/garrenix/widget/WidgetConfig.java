/*
 * Configures the one widget whose id arrives in the launching intent, collecting a category
 * selection, background, text color and text size. Choices are kept in fields and previewed live
 * on the update_text view and layout container, and nothing is stored until onClick. onClick
 * writes them under prefix-plus-id keys into widget_pref, the file MyWidgetProvider.buildUpdate
 * reads, asks the provider to rebuild that widget and finishes with RESULT_OK. The WIDGET_*
 * prefixes are public so the provider can read and delete the same keys, and leaving any other way
 * keeps the RESULT_CANCELED set in onCreate.
 */
package com.garrenix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenix.R;
import com.garrenix.effphoto.IconContextMenu;
import com.garrenix.effphoto.pickcolor.ColorPickerDialog;
import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;

public class WidgetConfig extends Activity implements ColorPickerDialog.OnColorChangedListener {

	//widget prefs
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_THEME = "widget_theme_";
	public static final String WIDGET_THEME_SELECT = "widget_theme_select_";
	public static final String WIDGET_TEXTSIZE = "widget_textsize_";
	public static final String WIDGET_TEXTFACE = "widget_textface_";
	public static final String WIDGET_COLOR = "widget_color_";
	public static final String WIDGET_SHAPE = "widget_shape_";
	/**
	 * No trailing underscore, so widget 12 stores its flag under widget_shape_flag12.
	 */
	public static final String WIDGET_SHAPE_FLAG = "widget_shape_flag";
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, which makes onCreate
	 * call finish().
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;    
    /**
     * Carries the widget id back to the host with both the cancel and the OK result.
     */
    Intent resultValue;
    /**
     * Positions in the widget_category array currently checked in the category dialog; order
     * matters because remove(0) and get(0) work by position.
     */
    ArrayList<Integer> selectedItems;
    final String LOG_TAG = "myLogs";
    
    /**
     * Index of the single chosen category, or -1 when several are chosen; onClick maps it through
     * widget_cat to the stored category number.
     */
    private int catpos = 0;
    /**
     * Preview views in widget_config, using the same ids update_text and layout that the provider
     * styles in the widget layout.
     */
    private TextView textQuote;
    private RelativeLayout shape;
    
    /**
     * Set to 1 before the size menu opens; the menu listener previews the size only while it is 1.
     */
    private int MENU_SIZE = 1;
    /**
     * Saved text size in sp; stays 12 when no size is picked.
     */
    private float mSize = 12;
	private int colorQuote = Color.parseColor("#0101A1");
	/**
	 * Holds a drawable id while colorShapeFlag is 0 and a color int once a color is picked (flag
	 * 1); the provider reads the flag to tell them apart.
	 */
	private int colorShape = R.drawable.appwidget_bg;
	private int colorShapeFlag = 0;
	
	private ColorPickerDialog mDialog;
	private IconContextMenu iconContextMenu = null;
	
	@Override
	protected void attachBaseContext(Context base) {
		// Resources of this activity, such as the category names, are resolved through the context
		// that LocaleHelper.onAttach returns.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}	


	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate config");
		Resources res = getResources();
	   
	        // извлекаем ID конфигурируемого виджета
	        Intent intent = getIntent();
	        Bundle extras = intent.getExtras();

	        if (extras != null) {
	          widgetID = extras.getInt(
	                  AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                  AppWidgetManager.INVALID_APPWIDGET_ID);
	        }
	    
	        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	finish();
	        }

	        // Формируем intent ответа
	        resultValue = new Intent();
	        // Setting RESULT_CANCELED before anything else means backing out before onClick hands
	        // the host a cancel result for this widget.
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

	        // отрицательный ответ
	        setResult(RESULT_CANCELED, resultValue);	
	        
	        setContentView(R.layout.widget_config);
	        textQuote = (TextView) findViewById(R.id.update_text);
	        shape = (RelativeLayout) findViewById(R.id.layout);
		 
		    // Labels for the category dialog; the same positions index widget_cat in onClick.
		    final CharSequence[] items = getResources().getStringArray(R.array.widget_category);
		    
		    selectedItems = new ArrayList<Integer>(); 
		    selectedItems.add(0);
		    // The selection last confirmed with yes; closing the dialog otherwise brings it back.
		    final ArrayList<Integer> keptItems = new ArrayList<Integer>(selectedItems);
		    		    
		    final Button catChoose = (Button) findViewById(R.id.catchoose);
		    // Built once and shown again on each button tap, so checkmarks persist between shows.
		    final AlertDialog dialogCat = new AlertDialog.Builder(this)		   
		    		    .setTitle(getString(R.string.dirs))
		    		    .setMultiChoiceItems(items, null,
		    		            new DialogInterface.OnMultiChoiceClickListener() {
		    		                @Override
		    		                public void onClick(DialogInterface dialog, int item, boolean isChecked) {
		    		                	
		    		                	// Checking item 0 selects every item except 1 and unchecks
		    		                	// 1, e.g. five items give [0, 2, 3, 4]; unchecking it
		    		                	// empties the list and clears all other checks.
		    		                	if(item==0){
		   			                    	selectedItems.clear();
		   			                    		if(isChecked){	  
		   			                    			selectedItems.add(item);
		   			                		   
		   			                		    for(int i=0; i<items.length; i++){
		   			                		    if(!(i==item) & !(i==1))
		   			                		    	{
		   			                		    		((AlertDialog) dialog).getListView().setItemChecked(i, true);
		   			                		    		selectedItems.add(i);
		   			                		    	}
		   			                		    }   	
		   			                			((AlertDialog) dialog).getListView().setItemChecked(1, false);
		   			                		
		   			                			
		   			                			}
		   			                    		else
		   			                    			for(int i=0; i<items.length; i++){	
		   			                    				if(!(i==item))
		   			                    					((AlertDialog) dialog).getListView().setItemChecked(i, false);
		   			                    			}
		   			                    }
		    		                	else
		    		                		if(item==1){
		   			                    	// Item 1 is exclusive: it clears every other check and
		   			                    	// the list, leaving [1] when checked and an empty list
		   			                    	// when unchecked.
		   			                    	selectedItems.clear();
		   			                    
		   			                    	for(int i=0; i<items.length; i++){	
		   			                    		if(!(i==item))
		   			                    			((AlertDialog) dialog).getListView().setItemChecked(i, false);
		   			                    		}
		   			                    		if(isChecked){
		   			                    		selectedItems.add(item);
		   			                    		}
		   			                    	else{
		   			                    		if(selectedItems.contains(item))
		   				                            //if item is in the array, remove it
		   				                            //this will happen if the user selects,
		   				                            //then deselects an item
		   			                    			selectedItems.remove(Integer.valueOf(item));
		   			                    		}	                    	                			                    
		    		                	}else
			                    			{
		    		                		//remove All and Favorit if we select other dir's   			                                              
			                    			if(selectedItems.contains(0)){
	   			                				// remove(int) drops by position; after item 0 was
	   			                				// checked the list starts with 0, so this removes
	   			                				// it, e.g. [0, 2, 3, 4] becomes [2, 3, 4].
	   			                				selectedItems.remove(0);
	   			                				((AlertDialog) dialog).getListView().setItemChecked(0, false);
			                    				}else
			                    					if(selectedItems.contains(1)){
			   			                				// Item 1 is only ever alone in the list, so position
			   			                				// 0 holds it and this empties the list.
			   			                				selectedItems.remove(0);
			   			                				((AlertDialog) dialog).getListView().setItemChecked(1, false);
			                    					}
			                    				//поместим в массив выбранные значения Категории
		    			                    		if(isChecked){
		    			                    		selectedItems.add(item);
		    			                    		}else{
		    			                    			// Continuing from [2, 3, 4], unchecking item 3
		    			                    			// leaves [2, 4].
		    			                    			if(selectedItems.contains(item))
		    				                            //if item is in the array, remove it
		    				                            //this will happen if the user selects,
		    				                            //then deselects an item		    				                           
		    			                    			selectedItems.remove(Integer.valueOf(item));	    			                    		
		    			                    		}
		                    				}
		                    				
		    		                }
		    		            })
		    		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    		        @Override
		    		        public void onClick(DialogInterface dialog, int which) {
                              
		    		        	// An empty selection falls back to item 0.
		    		        	if(selectedItems.size() == 0){
		    		        		selectedItems.add(0);
		    		        	}
		    		        	
		    		        	// A single item, or a list headed by 0 as item 0 builds it, stores
		    		        	// that first index, e.g. [0, 2, 3, 4] gives catpos 0; any other
		    		        	// multi-item list gives -1 and the first name followed by ", ...".
		    		        	if(selectedItems.size() == 1 || selectedItems.get(0) == 0){
		    		        		catpos = selectedItems.get(0);
		    		        		catChoose.setText(getStringFromArray(R.array.widget_category, selectedItems.get(0)));
		    		        	}else {
		    		        	    if(selectedItems.size() > 1){
		    		        	    	 catpos = -1;
			    		        		catChoose.setText(getStringFromArray(R.array.widget_category, selectedItems.get(0)) + ", " + "...");
		    		        	    	}
		    		        		}
		    		        	// Recording the confirmed list matters because the dismiss
		    		        	// listener also runs after this button and restores from
		    		        	// keptItems.
		    		        	keptItems.clear();
		    		        	keptItems.addAll(selectedItems);
		    		        	 
		    		        }
		    		    })
		    		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		    		    	@Override
		    		    	public void onClick(DialogInterface dialog, int whichButton){
		    		    		
		    		    }
		    		    })
		    		    .setOnDismissListener(new DialogInterface.OnDismissListener(){
		    		    	@Override
		    		    	public void onDismiss(DialogInterface dialog){
		    		    		// Runs on every close, including cancel, back or an outside tap,
		    		    		// resetting both the list and the checkmarks to the last confirmed
		    		    		// selection.
		    		    		selectedItems.clear();
		    		    		selectedItems.addAll(keptItems);
		    		    		for(int i=0; i<items.length; i++)
		    		    			((AlertDialog) dialog).getListView().setItemChecked(i, keptItems.contains(i));
		    		    	}
		    		    })
		    		    .create();
		    
		    // Shows the same dialog instance each time, so the last confirmed checks stay visible.
		    catChoose.setOnClickListener(new View.OnClickListener() {			
		        @Override
		        public void onClick(View v) {
		            dialogCat.show();
		            
		        }
		    }); 
	        
		    // Positions in the backgrounds array choose: 0 the default drawable, 1 the dark
		    // drawable, 2 a color picker with an alpha slider.
		    final String[] items2 = getResources().getStringArray(R.array.backgrounds);
	    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
	            android.R.layout.select_dialog_item, items2);
	    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
	    builder2.setTitle(getString(R.string.fill_color));
	    builder2.setAdapter(adapter2, new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialog, int item) {
	    		// Item 1 also forces white text to suit the dark background. A color picked after
	    		// item 2 sets flag 1 so colorShape is saved as that color.
	    		if(item == 0){
	    			// Resetting the flag to 0 makes the provider treat colorShape as a drawable id
	    			// again.
	    			colorShapeFlag = 0;
    				colorShape = R.drawable.appwidget_bg;    			
    				shape.setBackgroundResource(colorShape);
	    		}
	    		else
	    			if(item == 1){
	    				colorShapeFlag = 0;
	    				colorQuote = Color.WHITE; textQuote.setTextColor(Color.WHITE);
	    				colorShape = R.drawable.appwidget_dark_bg;
	    				shape.setBackgroundResource(colorShape);
	    			}
	    			else
	    				if(item==2){
	    				ColorDialog(WIDGET_SHAPE);
	    		}
	    }
	    });   
	    final AlertDialog dialog2 = builder2.create();
	    Button shapeColor = (Button) findViewById(R.id.shapecolor);
	        shapeColor.setOnClickListener(new View.OnClickListener() {			
		        @Override
		        public void onClick(View v) {
		            dialog2.show();		            
		        }
		    });
	        
	        
	 /////////////////////text size menu
	         iconContextMenu = new IconContextMenu(this, MENU_SIZE);
    	     // Titles show sizes 12 to 18; the listener's switch maps menu ids 1 to 7 onto the
    	     // same sizes.
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 12", -1, null, 12, 1);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 13", -1, null, 13, 2);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 14", -1, null, 14, 3);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 15", -1, null, 15, 4);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 16", -1, null, 16, 5);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 17", -1, null, 17, 6);
    	     iconContextMenu.addItem(res, getString(R.string.select_size) + " 18", -1, null, 18, 7); 
  
         Button myButton = (Button) findViewById(R.id.sizefont);	     
   	     myButton.setOnClickListener(new Button.OnClickListener() {
   	        @Override
   	        public void onClick(View v) {
   	        	MENU_SIZE = 1; 
   	           iconContextMenu.createMenu(getString(R.string.select_size)).show();
   	        }
   	     }); 
   	     
   	     iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
	    	    @Override
	    	    public void onClick(int menuId) {
	    	    
	    	    	// An id outside 1 to 7 leaves mSize unchanged.
	    	    	switch(menuId){
	    	    	case 1: mSize = 12; break;
	    	    	case 2: mSize = 13; break;
	    	    	case 3: mSize = 14; break;
	    	    	case 4: mSize = 15; break;
	    	    	case 5: mSize = 16; break;
	    	    	case 6: mSize = 17; break;
	    	    	case 7: mSize = 18; break;
	    	    	}
	    	    	// Only a preview in sp; the value is stored in onClick.
	    	    	if (MENU_SIZE == 1) textQuote.setTextSize(mSize);
	    	     
	    	    }
	    	});
        
   	     	
   	     Button textColor = (Button) findViewById(R.id.textcolor);
 	   
   	     textColor.setOnClickListener(new View.OnClickListener() {			
	        @Override
	        public void onClick(View v) {
	            ColorDialog(WIDGET_COLOR);
	        }
	      });
	}
	
	/**
	 * Confirms the setup: derives the category number and list, writes every setting for widgetID,
	 * rebuilds the widget and returns RESULT_OK.
	 */
	public void onClick(View v) {
     // category becomes the number stored as WIDGET_THEME: "-1" for several categories, else the
     // widget_cat entry at catpos, parsed by Integer.parseInt below.
     String category = "";
     String categoryList = "";
     
    //ИДЕНТИФИКАТОР(ПРИОРИТЕТ) выбранной папки  
     category = catpos < 0 ? "-1" : getStringFromArray(R.array.widget_cat, catpos);
     
    // ИМЯ выранной папки или нескольких папок  
     if (selectedItems.size() == 1){
    	 // categoryList joins widget_cat values with ", ", e.g. indices 2 and 4 give entry 2 + ",
    	 // " + entry 4. The provider puts this text inside IN (...) for category -1.
    	 categoryList =getStringFromArray(R.array.widget_cat, selectedItems.get(0) );
     }else
     for(int i=0; i < selectedItems.size(); i++ ){          
         if(i==0) {
        	 categoryList = getStringFromArray(R.array.widget_cat, selectedItems.get(i) );
         }
         else  
        	 categoryList += ", " + getStringFromArray(R.array.widget_cat, selectedItems.get(i) );  	               
     }
     
      // записываем значения с экрана в Preferences
      SharedPreferences.Editor editor = getSharedPreferences(
              WIDGET_PREF, MODE_PRIVATE).edit();
      // The provider reads WIDGET_THEME as its Category and WIDGET_THEME_SELECT as Cat_Select, the
      // latter used only for category -1.
      editor.putInt(WIDGET_THEME + widgetID, Integer.parseInt(category));
      editor.putString(WIDGET_THEME_SELECT + widgetID, categoryList);
      editor.putInt(WIDGET_COLOR + widgetID, colorQuote);
      editor.putInt(WIDGET_SHAPE + widgetID, colorShape);
      editor.putInt(WIDGET_SHAPE_FLAG + widgetID, colorShapeFlag);
      editor.putFloat(WIDGET_TEXTSIZE + widgetID, mSize); 
          
      // commit writes synchronously, so the rebuild below already sees the new values.
      editor.commit();

      // Обновляем виджет
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      // updateWidget runs buildUpdate with the saved values and pushes the views at once.
      MyWidgetProvider.updateWidget(this, appWidgetManager, widgetID);

      // положительный ответ
      setResult(RESULT_OK, resultValue);
      Log.d(LOG_TAG, "finish config " + widgetID);
      finish();
	}
	
	/**
	 * The background picker starts from the custom color if one was picked, otherwise white, and
	 * shows an alpha slider; the text picker starts from colorQuote without alpha. The key is
	 * handed to the picker and comes back in onColorChanged.
	 */
	private boolean ColorDialog(String key){
		int initialColor;
		boolean showAlpha;
		if(key == WIDGET_SHAPE) {
			initialColor = colorShapeFlag == 1 ? colorShape : Color.WHITE;
			showAlpha = true;
		}
		else {
			initialColor = colorQuote; 
			showAlpha = false;
					}
		mDialog = new ColorPickerDialog(this, key, initialColor);
		mDialog.setOnColorChangedListener(this,key);
		if (showAlpha)
			mDialog.setAlphaSliderVisible(true);
		mDialog.show();
		return false;
	}
	
	@Override
	public void onColorChanged(String key,int color) {
		if(key == WIDGET_SHAPE){
			// Flag 1 makes the provider call setBackgroundColor with colorShape instead of
			// setBackgroundResource.
			colorShapeFlag = 1;
			colorShape = color;
			shape.setBackgroundColor(color);
		}
		else {
			// Also replaces the white set by the dark background choice, since both write
			// colorQuote.
			colorQuote = color;
			textQuote.setTextColor(color);
		}
	}
	
	/**
	 * Any failure, such as an index past the array end, yields an empty string.
	 */
	private String getStringFromArray (int pArray, int aPos) {
		try {
		return getResources().getStringArray(pArray)[aPos];
		} catch (Exception e){return "";}
		
		}

}

/*
 * Builds a three-wheel picker for a day within the next four days plus an hour and a minute, and
 * keeps the chosen values in fields that the getters return as strings. create() must run first:
 * it inflates the layout, fills the wheels and presets them to the current time rounded up to the
 * next minute step. One scroll listener is shared by all three wheels. Whenever any wheel stops,
 * it reads every wheel's position back into curTimeStamp, curHour and curMin. The confirm view
 * only forwards a tap to the registered OnTimeConfirmListener, which then reads the getters.
 */
package com.dalrator.activity.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.activity.views.wheelview.OnWheelScrollListener;
import com.dalrator.activity.views.wheelview.WheelView;
import com.dalrator.activity.views.wheelview.adapter.NumericWheelAdapter;
import com.dalrator.utils.VeDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePicker {
	private WheelView timeStamp;
	private WheelView hour;
	private WheelView min;
	private Context context;
	private List<String> dateList;
	
	/**
	 * minHour and minMin are the first values on the hour and minute wheels, and wheel item
	 * indices are offsets from them.
	 */
	private int minHour = 0;
	private int minMin = 0;
	private int curHour=0;
	private int curMin=0;
	private String curTimeStamp;
	
	private TextView confirmTv;
	private OnTimeConfirmListener confirmListener;
	
	/**
	 * Sets the minute wheel's granularity: item i stands for minute minMin + i*step, so with step
	 * 5, item 3 is minute 15.
	 */
	private int step=5;
	private View datePickView;
	public DatePicker(Context context){
		this.context=context;
	}
	
	/**
	 * Returns the day count for a month numbered 1 to 12; any other month number falls to the
	 * default of 30.
	 */
	public static int getDay(int year, int month) {  
	    boolean isLeapyear = (0 == year%4) ;  
	    switch (month) {  
            case 1: case 3: case 5: case 7: case 8: case 10: case 12:  
                return 31;  
            case 2:  
                return isLeapyear ? 29: 28;  
            default:  
                return 30;  
        }  
	}
	
	public void setConfirmListener(OnTimeConfirmListener confirmListener){
		this.confirmListener=confirmListener;
	}
	
	/**
	 * Until this runs, curTimeStamp is null and both getters return "00".
	 */
	public View create(){
		datePickView=LayoutInflater.from(context).inflate(R.layout.wheel_date_picker, null);
		
		Calendar c=Calendar.getInstance();
		curHour=c.get(Calendar.HOUR_OF_DAY);
		curMin=c.get(Calendar.MINUTE);
		
		confirmTv=(TextView) datePickView.findViewById(R.id.confirmTv);
		confirmTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap with no listener set does nothing.
				if(confirmListener!=null){
					confirmListener.onTimeConfirm();
				}
			}
		});
		
		timeStamp=(WheelView)datePickView.findViewById(R.id.time_stamp);
		curTimeStamp = VeDate.dateToStr(new java.util.Date(System.currentTimeMillis()));
		//0到3天
		dateList=new ArrayList<String>();
		dateList.add(VeDate.getNextDay(curTimeStamp,"0"));
		dateList.add(VeDate.getNextDay(VeDate.dateToStr(new java.util.Date(System.currentTimeMillis())),"1"));
		dateList.add(VeDate.getNextDay(VeDate.dateToStr(new java.util.Date(System.currentTimeMillis())),"2"));
		dateList.add(VeDate.getNextDay(VeDate.dateToStr(new java.util.Date(System.currentTimeMillis())),"3"));
		// The adapter gets dateList's entries in order, so wheel index i maps directly to
		// dateList.get(i), which the scroll listener relies on.
		NumericWheelAdapter numericWheelAdapter=new NumericWheelAdapter(context, dateList, null, true);
		timeStamp.setViewAdapter(numericWheelAdapter);
		timeStamp.addScrollingListener(scrollListener);
		
		hour=(WheelView)datePickView.findViewById(R.id.hour);
		// Covers minHour to 23, and because it is cyclic, scrolling past 23 comes back to minHour.
		NumericWheelAdapter hourAdapter=new NumericWheelAdapter(context, minHour, 23, "%02d");
		hourAdapter.setLabel(context.getResources().getString(R.string.hour));
		hour.setViewAdapter(hourAdapter);
		hour.setCyclic(true);
		hour.addScrollingListener(scrollListener);
		
		min = (WheelView) datePickView.findViewById(R.id.min);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(context, minMin, 59, "%02d",step);
        minAdapter.setLabel(context.getResources().getString(R.string.min));
        min.setViewAdapter(minAdapter);
        min.setCyclic(true);
        min.addScrollingListener(scrollListener);
		
		
        timeStamp.setVisibleItems(7);
        hour.setVisibleItems(7);
        min.setVisibleItems(7);
		
        
        timeStamp.setCurrentItem(0);
        // With minHour 0, the item index equals the hour, so 14:00 selects item 14.
        hour.setCurrentItem(curHour-minHour);
        // Rounds the current minute up to the next step and never keeps it as is: 12 becomes item
        // 3 (15), and 10 also becomes 15. From 55 on it wraps to item 0, minute 0, of the next
        // hour, and after 23 to hour 0 of the next day.
        if((55)<=curMin){
        	min.setCurrentItem(0);
        	curMin=0;
        	curHour=(curHour+1)%24;
        	hour.setCurrentItem(curHour-minHour);
        	if(0==curHour){
        		// Crossing midnight moves the day wheel to item 1, tomorrow, and keeps
        		// curTimeStamp in step with it.
        		timeStamp.setCurrentItem(1);
        		curTimeStamp=dateList.get(1);
        	}
        }
        else {
        	min.setCurrentItem(((curMin-minMin)/step)+1);
        	// Stores the rounded minute rather than the clock minute so that getCurMin matches the
        	// wheel; for example, a clock minute of 12 is stored as 15.
        	curMin=(((curMin-minMin)/step)+1)*step;
		}
        
		return datePickView;
	}
	
	public String getTimeStamp(){
		return curTimeStamp;
	}
	
	public String getCurHour(){
		// Pads to two digits: 7 gives "07" and 14 gives "14".
		return curHour<=9?"0"+curHour:(""+curHour);
	}
	
	public String getCurMin(){
		return curMin<=9?"0"+curMin:(""+curMin);
	}
	
	
	OnWheelScrollListener scrollListener=new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {

			// All three values are read again no matter which wheel moved, so after any scroll
			// ends the fields match the wheels; for example, minute item 11 gives 11*5+0 = 55.
			curTimeStamp = dateList.get(timeStamp.getCurrentItem());
			curHour=hour.getCurrentItem()+minHour;
			curMin=(min.getCurrentItem())*step+minMin;
			
		}
	};
	
	
	public interface OnTimeConfirmListener{
		public void onTimeConfirm();
	}
	
}

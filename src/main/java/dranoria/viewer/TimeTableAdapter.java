/*
 * Supplies TimeInfo cells to a list or grid view, inflating each cell from mResource and sizing it
 * from the shorter side of the device. getView inflates a cell only when no recycled view is
 * passed in, and keeps its TextView and background in a DayViewHolde stored as the view's tag for
 * reuse. The colours depend on isInRecord and get_day_type. The constructor reads
 * AnViewer.viewer's dimensions, so that object must exist before an adapter is built.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TimeTableAdapter extends BaseAdapter {
	 
    // Context
    private Context mContext;
 
    // LayoutInflater
    private LayoutInflater mLiInflater;
 
    // Time slot list
    private ArrayList<TimeInfo> mTimeList;
 
    // Calendar Item Layout Xml
    private int mResource;
    private int mLevel;
    private int app_width;

 
    /**
     * TimeTableAdapter Constructor
     * 
     * @param context
     * @param textResource
     * @param TimeList
     * @param level
     */
    public TimeTableAdapter(Context context, int textResource,
                    ArrayList<TimeInfo> TimeList, int level) {
 
        // 지정한 값들로 멤버 변수들을 초기화
        this.mContext = context;
        // The list is stored by reference, so getCount and getView see whatever the caller later
        // puts in it.
        this.mTimeList = TimeList;
        this.mResource = textResource;
 
        // LayoutInflater
        this.mLiInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mLevel = level;
        
        // The shorter screen side is used, so cells have the same size in either orientation. For
        // example, 1080x1920 gives app_width 1080.
        if (AnViewer.viewer.deviceWidth > AnViewer.viewer.deviceHeight)
			 app_width = AnViewer.viewer.deviceHeight;
		else 
			 app_width = AnViewer.viewer.deviceWidth;
    }
 
    @Override
    public int getCount() {
        return this.mTimeList.size();
    }
 
    @Override
    public Object getItem(int arg0) {
        return this.mTimeList.get(arg0);
    }
 
    @Override
    public long getItemId(int arg0) {
        return 0;
    }
 
    public class DayViewHolde {
        public TextView tvDay;
        public LinearLayout llBackground;
    }
 
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        DayViewHolde dayHolde;
 
        // 리스트가 길어지면서 현재 화면에 보이지 않는 아이템은 converNum인 null인 상태로 들어 온다
        if (convertView == null) {
            convertView = this.mLiInflater.inflate(this.mResource, null);
            
            // Level 2 makes cells app_width/10 wide and app_width/11 tall, and other levels use /8
            // and /10. With 1080 that gives 108x98 or 135x108. The size is set only at inflation,
            // which works because mLevel never changes for a given adapter.
            if(mLevel == 2)
            	convertView.setLayoutParams(new AbsListView.LayoutParams(getCellWidthDP2(), getCellHeightDP2()));
            else
            	convertView.setLayoutParams(new AbsListView.LayoutParams(getCellWidthDP(), getCellHeightDP()));
            		        		
 
            // ViewHoler를 생성하고 Tag로 등록한다.
            dayHolde = new DayViewHolde();
            dayHolde.llBackground = (LinearLayout) convertView
                            .findViewById(R.id.day_cell_ll_background);
            dayHolde.tvDay = (TextView) convertView
                            .findViewById(R.id.day_cell_tv_day);
            convertView.setTag(dayHolde);
        } else {
            // 한번 로딩되었던 view로 다시 로딩될 때 Tag를 통해 ViewHolde를 받아와서 재사용한다. 
            // findViewById를 반복적으로 호출하지 않기 때문에 더 빨라진다.
            dayHolde = (DayViewHolde) convertView.getTag();
             
        }
        // A null entry leaves a recycled view showing the text and colours of the item it last
        // displayed.
        TimeInfo data = this.mTimeList.get(position);
 
        if (data != null) {
 
            dayHolde.tvDay.setText(data.getTime());
            if (data.isInRecord()) {
                dayHolde.llBackground.setBackgroundColor(Color.WHITE);
                // Recorded cells get a white background and white text; type 2 gets a red label
                // and any other type a blue one.
                if(data.get_day_type() == 2)
                {
                	dayHolde.tvDay.setBackgroundColor(Color.RED);                	
                }else
                {
                	dayHolde.tvDay.setBackgroundColor(Color.parseColor("#4B96EB"));
                }
                dayHolde.tvDay.setTextColor(Color.WHITE);
            } else {
                dayHolde.llBackground.setBackgroundColor(Color.TRANSPARENT);
                dayHolde.tvDay.setBackgroundColor(Color.BLACK);
                dayHolde.tvDay.setTextColor(Color.DKGRAY);    
                
            }
        }
        return convertView;
    }
     
        
    private int getCellWidthDP() {
        return app_width / 8;
    }
 
    /**
     * Returns the pixels left over after eight equal cells; for example, 1085 % 8 = 5.
     */
    private int getRestCellWidthDP() {
        return app_width % 8;
    }
    
    private int getCellWidthDP2() {
        return app_width / 10;
    }
 
    private int getRestCellWidthDP2() {
        return app_width % 10;
    }
    
    private int getCellHeightDP() {
        return app_width / 10;
    }
    
    private int getCellHeightDP2() {
        return app_width / 11;
    }
}

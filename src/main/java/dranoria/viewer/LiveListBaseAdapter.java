/*
 * Adapts a list of live_list_item entries to live_list_row rows, each with the item's str_dest
 * text and a button. The list is kept by reference, not copied, so setArrayList only swaps the
 * reference, and the adapter itself does not notify attached views. A row button asks AnViewer to
 * run do_disconnect_list for that row, unless a panel is showing or a list connection is in
 * progress.
 */
package dranoria.viewer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LiveListBaseAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<live_list_item> infoList = null;
    /**
     * Holds only the most recently bound row's holder, since every getView overwrites it.
     */
    private ViewHolder viewHolder = null;
    private Context mContext = null;

    public LiveListBaseAdapter(Context c, ArrayList<live_list_item> arrays) {
        mContext = c;
        this.inflater = LayoutInflater.from(c);
        infoList = arrays;
    }

    /**
     * 항목 수
     * */
    @Override
    public int getCount() {
        return infoList.size();
    }

    /**
     * 아이템
     * */
    @Override
    public live_list_item getItem(int position) {
        return infoList.get(position);
    }

    /**
     * 아이템을 고유한 아이디
     * */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items are inserted or removed ahead of a
        // row.
        return position;
    }

    /**
     * 항목을 출력해주는 메소드
     * */
    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        // Recycled rows reuse the holder stored in their tag, which avoids repeated lookups.
        if (convertview == null) {
            viewHolder = new ViewHolder(); 
            // viewHolder에 Layout을 inflate한다.
            convertview = inflater.inflate(R.layout.live_list_row, null);
            // Text 지정
            viewHolder.tv_Addr = (TextView) convertview.findViewById(R.id.live_go_addr);
            // Button 지정
            viewHolder.btn_button = (Button) convertview.findViewById(R.id.live_btn_goto);
           
            // viewHolder를 Tag로 설정한다.
            convertview.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertview.getTag();
        }
 
        viewHolder.tv_Addr.setText(getItem(position).str_dest);
        viewHolder.btn_button.setTag(Integer.valueOf(position));
        
        
        // A new listener is set on every bind so that position matches the row being shown now, even on
        // a recycled view.
        viewHolder.btn_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// Clicks do nothing while the network or PTZ panel is showing. While a list
            	// connection is running, they only show a toast.
            	if(!AnViewer.NetConfig.isShown() && !AnViewer.PtzCtrl.isShown()) {
            	
            		if(AnViewer.b_list_connecting) {
            			Log.d("Live", "List Connecting....");
            			Toast.makeText(mContext, R.string.connecting, Toast.LENGTH_SHORT).show();
            		}
            		else {
            			AnViewer.viewer.do_disconnect_list(position);
            		}
            	}
            	else {
            		Log.d("Live", "List Contrl");
            	}
            }
        });

        return convertview;
    }

    /**
     * 리스트를 교체한다.
     * */
    public void setArrayList(ArrayList<live_list_item> arrays) {
        infoList = arrays;
    }

    /**
     * 리스트를 반환한다.
     * */
    public ArrayList<live_list_item> getArrayList() {
        return infoList;
    }
    
    class ViewHolder{
        public TextView tv_Addr = null;
        public Button btn_button = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Drops every reference the adapter holds when it is finalized.
        free();
        super.finalize();
    }

    private void free() {
        inflater = null;
        infoList = null;
        viewHolder = null;
        mContext = null;
    }
    
}

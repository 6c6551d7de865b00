/*
 * Shows Subscription entries with time, device icon, device name and a state text, each with an
 * edit and delete menu. setHistoryList must be called before the list view asks for rows. It
 * stores the list and builds showList, which holds one flag per row and decides whether that row's
 * menu is shown. Clicks on edit or delete use the row index stored in the view's tag to pick the
 * Subscription. A message is then sent to the reserve fragment's handler on the hosting
 * YKMainActivity.
 */
package com.dalrator.activity.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrator.R;
import com.dalrator.activity.YKMainActivity;
import com.dalrator.activity.fragment.YKReserveFragment;
import com.dalrator.bean.Subscription;
import com.dalrator.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class MyReserveAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = MyReserveAdapter.class.getSimpleName();
    private Context context;
    /**
     * Mode labels from the reserve_modes array, indexed by the third comma-separated field of an
     * AC entry's keys.
     */
    private String[] modes;
    private List<Subscription> mHistoryList;
    /**
     * Parallel to mHistoryList, where true shows that row's menu_layout. It is public, so code
     * outside this class can set the flags.
     */
    public List<Boolean> showList;

    public MyReserveAdapter(Context context) {
        this.context = context;
        modes = this.context.getResources().getStringArray(R.array.reserve_modes);
    }

    /**
     * Replaces the list and resets every menu flag to false, so showList has the same length as
     * the list. An empty list gives an empty showList.
     */
    public void setHistoryList(List<Subscription> list) {
        this.mHistoryList = list;
        showList = new ArrayList<>();
        for(int i=0; i<mHistoryList.size(); i++) {
            showList.add(false);
        }
    }

    @Override
    public int getCount() {
        // Has no null check, so setHistoryList must have been called first.
        return mHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Subscription.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused, but their child views are looked up again on every call because no
        // holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_subscribe_history, null);
        }
        TextView reserveTime = (TextView) convertView.findViewById(R.id.reserve_time);
        ImageView reserveIcon = (ImageView) convertView.findViewById(R.id.reserve_icon);
        TextView remoteName = (TextView) convertView.findViewById(R.id.remote_name);
        TextView remoteState = (TextView) convertView.findViewById(R.id.remote_status);

        LinearLayout menuLayout = (LinearLayout) convertView.findViewById(R.id.menu_layout);
        LinearLayout editLayout = (LinearLayout)convertView.findViewById(R.id.edit_layout);
        LinearLayout deleteLayout = (LinearLayout)convertView.findViewById(R.id.delete_layout);

        // Listeners and tags are reset on every bind, so a recycled row's buttons report the row's
        // current position to onClick.
        editLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        editLayout.setTag(position);
        deleteLayout.setTag(position);

        Subscription subscription = mHistoryList.get(position);
        reserveTime.setText(subscription.getSub_time());

        String states = subscription.getRemote_keys();
        String name = subscription.getRemote_name();
        String stateStr = "";
        // The keys are comma separated and must contain at least two fields, or splits[1] throws.
        // A second field of "0" gives the switch-on text; for example, keys "1,0" show on.
        String[] splits = states.split(",");
        //on or off
        if (splits[1].equals("0")) {
            stateStr = context.getString(R.string.switch_on);
        } else {
            stateStr = context.getString(R.string.switch_off);
        }

        // Each case turns a null, empty or literal "null" name into that category's default label
        // and sets its icon. Categories not listed use the infrared device label and icon.
        switch (subscription.getCategory_id()) {
            case Constants.CATEGORY.CATEGORY_AC:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.kongtiao);
                }
                reserveIcon.setImageResource(R.drawable.icon_kongtiao);

                // Five fields are read as power, temperature offset and mode. For example, keys
                // "0,10,2,a,b" give the on text, then "26" with the degree string, then modes[2],
                // all joined by commas. Any other field count shows only the on text.
                if (splits != null && splits.length == 5) {
                    //set kongtiao state
                    try {
                        if (splits[0].equals("0")) {
                            stateStr = context.getString(R.string.switch_on);
                        } else {
                            stateStr = context.getString(R.string.switch_off);
                        }
                        stateStr += ",";
                        // Both int operands are added before the string join, so 10 + 16 shows as
                        // 26.
                        stateStr += Integer.parseInt(splits[1])+16 + context.getString(R.string.degree);
                        stateStr += ",";
                        stateStr += modes[Integer.parseInt(splits[2])];
                    } catch (Exception e) {
                        e.printStackTrace();
                        stateStr = context.getString(R.string.switch_on);
                    }
                } else {
                    stateStr = context.getString(R.string.switch_on);
                }
                break;
            case Constants.CATEGORY.CATEGORY_TV:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.dianshi);
                }
                reserveIcon.setImageResource(R.drawable.icon_dianshi);
                break;
            case Constants.CATEGORY.CATEGORY_STB:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.jidinghe);
                }
                reserveIcon.setImageResource(R.drawable.icon_jidinghe);
                break;
            case Constants.CATEGORY.CATEGORY_NW:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.wangluohezi);
                }
                reserveIcon.setImageResource(R.drawable.icon_wangluohezi);
                break;
            case Constants.CATEGORY.CATEGORY_IPTV:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.iptv);
                }
                reserveIcon.setImageResource(R.drawable.icon_iptv);
                break;
            case Constants.CATEGORY.CATEGORY_DVD:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.dvd);
                }
                reserveIcon.setImageResource(R.drawable.icon_dvdset);
                break;
            case Constants.CATEGORY.CATEGORY_FAN:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.dianfengshan);
                }
                reserveIcon.setImageResource(R.drawable.icon_fengshan);
                break;
            case Constants.CATEGORY.CATEGORY_PROJECTOR:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.touyingyi);
                }
                reserveIcon.setImageResource(R.drawable.icon_touyingyi);
                break;
            case Constants.CATEGORY.CATEGORY_STEREO:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.yinxiang);
                }
                reserveIcon.setImageResource(R.drawable.icon_yinxiang);
                break;
            case Constants.CATEGORY.CATEGORY_LIGHT:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.deng);
                }
                reserveIcon.setImageResource(R.drawable.icon_deng);
                break;
            case Constants.CATEGORY.CATEGORY_BSTB:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.bjidinghe);
                }
                reserveIcon.setImageResource(R.drawable.icon_jidinghe);
                // This case, like the robot cleaner, air cleaner and Dyson cases, replaces the
                // text from the keys with the on text.
                stateStr = context.getString(R.string.switch_on);
                break;
            case Constants.CATEGORY.CATEGORY_CLEAN_ROBOT:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.saodijiqiren);
                }
                reserveIcon.setImageResource(R.drawable.icon_clean_robot);
                stateStr = context.getString(R.string.switch_on);
                break;
            case Constants.CATEGORY.CATEGORY_AIR_CLEANER:
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.kongqijinghuaqi);
                }
                reserveIcon.setImageResource(R.drawable.icon_air_cleaner);
                stateStr = context.getString(R.string.switch_on);
                break;
            case Constants.CATEGORY.CATEGORY_DYSON:
                if (name == null || name.equals("") || name.equals("null")) {
                    // Dyson uses the same default name as the air cleaner.
                    name = context.getString(R.string.kongqijinghuaqi);
                }
                reserveIcon.setImageResource(R.drawable.icon_dyson);
                stateStr = context.getString(R.string.switch_on);
                break;
            default: //other infrared devices
                if (name == null || name.equals("") || name.equals("null")) {
                    name = context.getString(R.string.irda_device);
                }
                reserveIcon.setImageResource(R.drawable.icon_irda);
                break;

        }
        remoteName.setText(name);
        remoteState.setText(stateStr);

        // Both branches set visibility because a reused row may still have its menu open from
        // another position.
        if (showList.get(position)) {
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {

        // The tag set in getView is the row index, and the Subscription is looked up by it at
        // click time.
        if(R.id.edit_layout == v.getId()) {
            MobclickAgent.onEvent(context, "ykevent_editSubscript");

            // The context must be a YKMainActivity with mReserveFragment set, or the cast or the
            // field access fails.
            YKMainActivity mainActivity = (YKMainActivity) context;
            Message message = mainActivity.mReserveFragment.mHandler.obtainMessage();
            // CMD_EDIT sends the whole Subscription, while CMD_DELETE below sends only its id.
            message.what = YKReserveFragment.CMD_EDIT;
            message.obj = mHistoryList.get((Integer) v.getTag());
            message.sendToTarget();
        }else if(R.id.delete_layout == v.getId()) {
            MobclickAgent.onEvent(context, "ykevent_deleteSubscript");

            YKMainActivity mainActivity = (YKMainActivity) context;
            Message message = mainActivity.mReserveFragment.mHandler.obtainMessage();
            message.what = YKReserveFragment.CMD_DELETE;
            message.obj = mHistoryList.get((Integer) v.getTag()).getId();
            message.sendToTarget();
        }
    }

}

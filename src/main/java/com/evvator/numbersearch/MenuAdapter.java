/*
 * Array adapter that draws each menu row from menu_list_item, showing the item's text beside an
 * icon chosen by the row's position.
 */
package com.evvator.numbersearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> items;
    
    public MenuAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.menu_list_item, items);
        this.context = context;
        this.items = items;
    }
    
    /**
     * A new row is inflated on every call and convertView is never reused, which the ViewHolder
     * suppression allows. Icons follow position, not text: rows 0 to 8 each get a drawable, and
     * rows 3 and 8 share the business search icon. Any later row keeps the layout's own image, so
     * reordering items means changing the switch as well.
     */
    @SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.menu_list_item, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.menu_list_item_icon);
        TextView textView = (TextView) rowView.findViewById(R.id.menu_list_item_text);
        textView.setText(items.get(position));
        switch (position) { 
        case 0:        
	        imageView.setImageResource(R.drawable.menu_home);
	        break;
        case 1:
            imageView.setImageResource(R.drawable.menu_favorites);
			break;
        case 2:
            imageView.setImageResource(R.drawable.menu_recent_searchs);
			break;
        case 3:
        	imageView.setImageResource(R.drawable.menu_business_search);
        	break;
        case 4:
    		imageView.setImageResource(R.drawable.menu_business_cat_search);
    		break;       
        case 5:
            imageView.setImageResource(R.drawable.menu_people_search);
		break;     
        case 6:
            imageView.setImageResource(R.drawable.menu_telephone_search);
		break;
        case 7:
            imageView.setImageResource(R.drawable.menu_change_location);
        break;
        case 8:
    		imageView.setImageResource(R.drawable.menu_business_search);
    	break;        
	    } 
        // The icon's background is made transparent so the row behind it shows through.
        imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        return rowView;
    }
}

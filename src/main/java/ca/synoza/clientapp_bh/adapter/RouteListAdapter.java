/*
 * Lists routes as rows, sorted by short name, each with a stripe in the route's colour and a faint
 * tint of that colour behind its name. The sort runs once in the constructor on the list it is
 * given, so the caller's list is reordered too. A null entry is drawn as the "all routes" row with
 * fixed grey and white colours.
 */
package ca.synoza.clientapp_bh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.route.Route;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteListAdapter extends BaseAdapter {
    List<Route> routes;
    Context ctx;

    public RouteListAdapter(Context context, List<Route> objects) {
        routes = objects;
        // Sorts in place, before any row is drawn, so positions match the sorted order.
        Collections.sort(routes, new Comparator<Route>() {
            @Override
            public int compare(Route lhs, Route rhs) {
                return lhs.getShortName().compareTo(rhs.getShortName());
            }
        });
        this.ctx = context;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Route getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route rt = routes.get(position);
        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when there is no recycled row; a reused row has its views recoloured
        // below.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);

        final TextView title = rowView.findViewById(R.id.list_item_text);
        final View stripe = rowView.findViewById(R.id.list_item_stripe);
        final View bg = rowView.findViewById(R.id.list_item_background);

        if(rt != null) {
            title.setText(rt.getName());
            final int myColor = rt.getColour();
            // Translucent tint of the route colour for the row background
            final int col2 = 0x40000000 + (0xffffff & myColor);
            stripe.setBackgroundColor(myColor);
            bg.setBackgroundColor(col2);
        } else {
            title.setText(R.string.routelist_all_routes);
            // Fixed colours, since there is no route colour for the "all routes" row.
            stripe.setBackgroundColor(0xff333333);
            bg.setBackgroundColor(0xffffffff);
        }

        return rowView;
    }
}

/*
 * Binds a list of route legs to rows that show each leg's start and end waypoint numbers,
 * distance, direction, partial distance, duration and fuel. The route is handed in through
 * updateRouteInfo, and the list then pulls rows through getCount, getItem, getItemViewType and
 * getView. getView inflates one of two row layouts, picked by whether the leg ends at the active
 * leg, and caches its child views in a ViewHolder stored as the view's tag. On every bind,
 * inflateInfo fills the texts and the two waypoint circles are recoloured by comparing the leg's
 * waypoint labels with activeLeg.
 */
package it.brinotor.quickInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import it.brinotor.quickInfo.RouteDetailsActivity2.RouteInfo;
import it.brinotor.resources.R;

import java.util.Vector;

public class RouteDetailsAdapter extends BaseAdapter {


    /**
     * Stays null until updateRouteInfo is called, so getCount reports an empty list before the
     * first update.
     */
    Vector<RouteInfo> routeInfo;
    LayoutInflater inflater;
    /**
     * The two type values are 0 and 1, matching VIEW_COUNT, because the list expects
     * getItemViewType to return values from 0 up to getViewTypeCount() minus one.
     */
    private static final int TYPE_NOLEG = 0;
    private static final int TYPE_LEG = 1;
    private static final int VIEW_COUNT = 2;

    public RouteDetailsAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null or empty vector both give 0, so the list never asks for a row before data exists.
        if (routeInfo == null)
            return 0;
        if (routeInfo.size() == 0)
            return 0;
        else
            return routeInfo.size();
    }

    @Override
    public Object getItem(final int position) {
        // Positions outside 0 to size minus one return null instead of throwing.
        if (position >= 0 && position < routeInfo.size())
            return routeInfo.elementAt(position);
        return null;
    }

    public void updateRouteInfo(Vector<RouteInfo> routeInfo) {
        // Keeps the caller's Vector itself, so any later change to that same vector shows up the
        // next time the list asks for counts or views.
        this.routeInfo = routeInfo;
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the row index, so it does not follow a leg if the vector is reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(final int position) {
        // The selected layout is used only for the leg whose final waypoint equals activeLeg; for
        // example, with activeLeg 3, only the leg ending at waypoint 3 is TYPE_LEG.
        RouteInfo route = (RouteInfo) getItem(position);

        if (route.finalWpLabel == route.activeLeg) {
            return TYPE_LEG;
        } else {
            return TYPE_NOLEG;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);

        // The list only hands back a recycled view of the same type, so a non-null convertView
        // already has the right layout and its holder.
        if (convertView == null) {
            switch (type) {
                case TYPE_NOLEG: {
                    convertView = inflater.inflate(R.layout.route_cell, null);
                    break;
                }
                case TYPE_LEG: {
                    convertView = inflater.inflate(R.layout.route_selected_cell, null);
                    break;
                }
            }

            // The findViewById lookups run once per inflated row, and later binds of a recycled
            // row reuse them through the tag.
            holder = new ViewHolder();

            holder.routecell = (LinearLayout) convertView.findViewById(R.id.routecellId);
            holder.simpleCircle = (TextView) convertView.findViewById(R.id.simpleCircle);
            holder.selectedCircle = (TextView) convertView.findViewById(R.id.selectedCircle);
            holder.distanceValue = (TextView) convertView.findViewById(R.id.distanceValue);
            holder.distanceUnit = (TextView) convertView.findViewById(R.id.distanceUnit);
            holder.directionValue = (TextView) convertView.findViewById(R.id.directionValue);
            holder.partialdistanceValue = (TextView) convertView.findViewById(R.id.partialdistanceValue);
            holder.partialdistanceUnit = (TextView) convertView.findViewById(R.id.partialdistanceUnit);
            holder.durationValue = (TextView) convertView.findViewById(R.id.durationValue);
            holder.durationUnit = (TextView) convertView.findViewById(R.id.durationUnit);
            holder.consumeValue = (TextView) convertView.findViewById(R.id.consumeValue);
            holder.consumeUnit = (TextView) convertView.findViewById(R.id.consumeUnit);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RouteInfo route = (RouteInfo) getItem(position);
        int finalWayPoint = route.finalWpLabel;
        int startWayPoint = route.startWpLabel;

        // All four unit labels are hidden again on every bind, so a recycled row keeps no earlier
        // visibility state; inflateInfo still sets texts for three of them.
        holder.distanceUnit.setVisibility(View.GONE);
        holder.durationUnit.setVisibility(View.GONE);
        holder.consumeUnit.setVisibility(View.GONE);
        holder.partialdistanceUnit.setVisibility(View.GONE);

        inflateInfo(holder, route);

        // This runs on every bind, so a recycled row never keeps a pressed state.
        holder.routecell.setSelected(true);
        holder.routecell.setPressed(false);

        // With activeLeg 3: leg 1 to 2 has final 2 below 3, so both circles get the selected
        // style; leg 2 to 3 has final equal to 3, so only the end circle gets wp_background; leg 3
        // to 4 starts at 3, so the start circle gets wp_background and the end stays plain; leg 4
        // to 5 matches nothing and both stay plain.
        if (route.activeLeg != -1) {
            if (finalWayPoint < route.activeLeg) {
                holder.simpleCircle.setTextColor(Color.WHITE);
                holder.selectedCircle.setTextColor(Color.WHITE);
                holder.simpleCircle.setBackgroundResource(R.drawable.little_circle_select);
                holder.selectedCircle.setBackgroundResource(R.drawable.little_circle_select);

            } else {
                if (finalWayPoint == route.activeLeg) {
                    holder.simpleCircle.setTextColor(Color.WHITE);
                    holder.simpleCircle.setBackgroundResource(R.drawable.little_circle_select);
                    holder.selectedCircle.setBackgroundResource(R.drawable.wp_background);
                    holder.selectedCircle.setTextColor(Color.WHITE);

                } else {
                    if (startWayPoint == route.activeLeg) {
                        holder.simpleCircle.setTextColor(Color.WHITE);
                        holder.simpleCircle.setBackgroundResource(R.drawable.wp_background);
                        holder.selectedCircle.setTextColor(Color.BLACK);
                        holder.selectedCircle.setBackgroundResource(R.drawable.little_ircle);

                    } else {
                        holder.simpleCircle.setTextColor(Color.BLACK);
                        holder.selectedCircle.setTextColor(Color.BLACK);
                        holder.simpleCircle.setBackgroundResource(R.drawable.little_ircle);
                        holder.selectedCircle.setBackgroundResource(R.drawable.little_ircle);
                    }
                }
            }
        } else {
            // An activeLeg of -1 leaves every row with plain black circles.
            holder.simpleCircle.setTextColor(Color.BLACK);
            holder.selectedCircle.setTextColor(Color.BLACK);
            holder.simpleCircle.setBackgroundResource(R.drawable.little_ircle);
            holder.selectedCircle.setBackgroundResource(R.drawable.little_ircle);
        }
        return convertView;
    }

    private void inflateInfo(ViewHolder holder, final RouteInfo route) {

        // The circle texts are the numeric waypoint labels, while the other values are copied as
        // they are from the RouteInfo.
        holder.simpleCircle.setText(String.valueOf(route.startWpLabel));
        holder.selectedCircle.setText(String.valueOf(route.finalWpLabel));

        holder.distanceValue.setText(route.distance);
        holder.durationValue.setText(route.duration, BufferType.SPANNABLE);
        holder.consumeValue.setText(route.consume);
        holder.directionValue.setText(route.bearing);

        holder.distanceUnit.setText(route.distanceUnit);
        holder.partialdistanceValue.setText(route.partialDistance, BufferType.SPANNABLE);

        holder.durationUnit.setText(route.timeLabel);
        holder.consumeUnit.setText(route.fuelLabel);
    }

    /**
     * Holds the row's child views so a bind only sets their content and never searches the view
     * tree again.
     */
    private class ViewHolder {
        TextView simpleCircle;
        TextView selectedCircle;

        TextView distanceValue;
        TextView durationValue;
        TextView consumeValue;
        TextView directionValue;
        TextView distanceUnit;
        TextView partialdistanceValue;
        TextView partialdistanceUnit;

        TextView durationUnit;
        TextView consumeUnit;

        LinearLayout routecell;
    }
}

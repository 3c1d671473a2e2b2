/*
 * Binds intern records for a supervisor to RecyclerView rows. Each row shows index number, name,
 * phone, region, district, a title-cased town and school, a key and coordinates. The supervised
 * field picks the status: exactly "0" gives the not-supervised text in blue with an unchecked
 * icon, and any other value gives the supervised text in green with a check icon. Tapping the icon
 * reads the status and name back from that row's views and shows a toast. The list is shared with
 * its owner, and addIntern refreshes the whole view on every add.
 */
package com.braravo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braravo.R;
import com.braravo.data.UpdateChecker;
import com.braravo.data.UserRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupervisorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<UserRecord> interns = new ArrayList<>();
    /**
     * These two fields are shared by all rows; each icon click overwrites them just before it
     * shows its toast.
     */
    private String status, name;
    private Context context;

    /**
     * The interns list is kept by reference, so the loader that owns it sees every add and clear.
     */
    public SupervisorAdapter(Activity activity, List<UserRecord> internList){
        this.context = activity;
        this.interns = internList;
        new UpdateChecker(activity);
    }

    private class SupervisorViewHolder extends RecyclerView.ViewHolder {

        TextView indexNumberView, nameView, phoneView, regionView, districtView, townView, schoolView, locationView, supervisedStatusView, fcmKeyView;
        RelativeLayout layout;
        ImageView statusImage;

        public SupervisorViewHolder(View itemView) {
            super(itemView);

            indexNumberView = itemView.findViewById(R.id.txtIndexNumber);
            nameView = itemView.findViewById(R.id.txtFullName);
            regionView = itemView.findViewById(R.id.txtRegion);
            districtView = itemView.findViewById(R.id.txtDistrict);
            schoolView = itemView.findViewById(R.id.txtSchool);
            townView = itemView.findViewById(R.id.txtTown);
            phoneView = itemView.findViewById(R.id.txtPhone);
            locationView = itemView.findViewById(R.id.locationCoordinates);
            supervisedStatusView = itemView.findViewById(R.id.supervisedStatus);
            fcmKeyView = itemView.findViewById(R.id.txtInternFCMkey);
            statusImage = itemView.findViewById(R.id.imgSupervisionStatus);
            layout = itemView.findViewById(R.id.layoutRelativeLayout);
        }
    }

    /**
     * Each run of ASCII letters becomes an upper-case first letter followed by lower-case letters,
     * and other characters pass through unchanged. For example, "ST. JOHN'S school" becomes "St.
     * John'S School", because the S after the apostrophe is a separate run.
     */
    private String toTitleCase(String input)
    {
        // appendReplacement in the long-standing Matcher API takes a StringBuffer.
        StringBuffer titleCase = new StringBuffer();
        Matcher matcher =
                Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE)
                        .matcher(input);

        while (matcher.find()) {
            matcher.appendReplacement(titleCase,
                    matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }

        // appendTail adds whatever follows the last match, such as trailing punctuation or digits.
        return matcher.appendTail(titleCase).toString();
    }

    public void clear(){
        this.interns.clear();
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public SupervisorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_supervisor_intern2, parent, false);
        return new SupervisorViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return interns.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast is valid because onCreateViewHolder only builds SupervisorViewHolder.
        final SupervisorViewHolder holder = (SupervisorViewHolder) viewHolder;
        final UserRecord intern = interns.get(position);

        holder.indexNumberView.setText(intern.getIndexNumber());
        // The full name is trimmed before display and must not be null.
        holder.nameView.setText(intern.getFullName().trim());
        holder.phoneView.setText(intern.getPhone());
        // The word Region is appended, so a stored value "Northern" is shown as "Northern Region".
        holder.regionView.setText(intern.getRegion()+" Region");
        holder.districtView.setText(intern.getDistrict());
        holder.townView.setText(toTitleCase(intern.getTown()));
        holder.schoolView.setText(toTitleCase(intern.getSchool()));
        holder.fcmKeyView.setText(intern.getFcmKey());
        holder.locationView.setText(intern.getLocationCoordinates());

        // getSupervised must not be null; only the exact string "0" counts as not supervised.
        if (intern.getSupervised().equals("0")){
            holder.supervisedStatusView.setText(R.string.not_supervised);
            holder.supervisedStatusView.setTextColor(Color.BLUE);
            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_uncheck_black_round));
        }else {
            holder.supervisedStatusView.setText(R.string.supervised);
            holder.supervisedStatusView.setTextColor(Color.GREEN);
            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_black));
        }

        // Listeners are set again on every bind so that a recycled row acts on the data it
        // currently shows.
        holder.statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears only when the displayed status equals one of the two literals
                // below, ignoring case; any other text produces no toast.
                status = holder.supervisedStatusView.getText().toString();
                name = holder.nameView.getText().toString();

                if (status.equalsIgnoreCase("supervised")){
                    // The name is lower-cased with UK locale rules before it goes into the
                    // message.
                    Toast.makeText(context, name.toLowerCase(Locale.UK)+" is supervised", Toast.LENGTH_SHORT).show();
                }else if (status.equalsIgnoreCase("Not supervised")){
                    Toast.makeText(context, name.toLowerCase(Locale.UK)+" is not supervised", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Every add notifies the full data set, so a batch of n adds triggers n refreshes.
     */
    public void addIntern(UserRecord intern){
        this.interns.add(intern);
        notifyDataSetChanged();
    }
}

/*
 * Shows file supplements as rows with a type icon, file name and download indicator. Views are
 * cached in a Viewholder stored in the row's tag on first inflation and reused on recycling. The
 * icon is chosen from getBaseContentType(), and the progress bar follows isDownloadingNow() on
 * each bind. A redraw after a supplement's download state changes therefore shows or hides its
 * indicator.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.Supplement;

import java.util.List;

public class SupplementsAdapter extends BaseAdapter {
    private List<Supplement> supplements;
    private LayoutInflater inflater;

    public SupplementsAdapter(Context context,List<Supplement> supplements){
        this.supplements = supplements;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return supplements.size();
    }

    @Override
    public Object getItem(int position) {
        return supplements.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Viewholder holder;
        Supplement supplement = (Supplement) getItem(position);

        if (convertView == null) {
            holder = new Viewholder();
            convertView = inflater.inflate(R.layout.supplements_list_item, parent, false);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.supplement_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.tv_supplement_file_name);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_indicator);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // Only the exact, case-sensitive values image, pdf, video and other set an icon. Any other
        // value leaves whatever icon the row already had, from the layout or from the recycled
        // row.
        switch(supplement.getBaseContentType()){
            case "image":
                holder.fileIcon.setImageResource(R.drawable.ic_image_file);
                break;
            case "pdf":
                holder.fileIcon.setImageResource(R.drawable.ic_pdf_file);
                break;
            case "video":
                holder.fileIcon.setImageResource(R.drawable.ic_video_file);
                break;
            case "other":
                holder.fileIcon.setImageResource(R.drawable.ic_other_file);
                break;
        }
        holder.fileName.setText(supplement.getFileName());

        // Set on every bind, so a recycled row does not keep the previous row's indicator.
        holder.progressBar.setVisibility(supplement.isDownloadingNow() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Fields are package-private and filled once per inflated row.
     */
    private static final class Viewholder{
        ImageView fileIcon;
        TextView fileName;
        ProgressBar progressBar;
    }
}

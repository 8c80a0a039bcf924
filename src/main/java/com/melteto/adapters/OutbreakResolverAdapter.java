/*
 * Shows each conflicting field or field group between a local and a server copy of an outbreak as
 * a RecyclerView row, and lets the user pick one side per row. The constructor builds the "by who,
 * when" captions for both copies once, and those captions are reused on every bind. Each bind
 * caches the row's display text on its ConflictResolver, so building that text (recursively for
 * nested groups in groupMergeString) happens only on the first bind. Tapping a side card writes
 * the choice back to the resolver and updates the shared resolvers count, which is reported to
 * OnInteractionListener after each tap so the host can enable resolving.
 */
package com.melteto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.models.conflict_resolution.ConflictResolver;
import com.melteto.models.conflict_resolution.FieldMerger;
import com.melteto.models.conflict_resolution.GroupFieldMerger;
import com.melteto.models.conflict_resolution.Merger;
import com.melteto.models.conflict_resolution.OutbreakMerger;
import com.melteto.utils.DateFormatUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OutbreakResolverAdapter extends RecyclerView.Adapter<OutbreakResolverAdapter.ViewHolder> {
    private Context context;
    private List<ConflictResolver> conflictResolverList;
    private OutbreakMerger outbreakMerger;
    /**
     * Counts rows still in Conflict. It starts at the list size, so every row is treated as
     * unresolved until a choice is tapped, and it only changes inside the two card click handlers.
     */
    private int resolvers = 0;
    public static final int FIELD_MERGE_TYPE = 1;
    public static final int GROUP_MERGE_TYPE = 2;
    private OnInteractionListener interactionListener;
    /**
     * Caption text shared by all rows: the "by" string, the modifier and the formatted
     * modification date of the local or server outbreak, built once in the constructor.
     */
    private String localInfo, serverInfo;


    public OutbreakResolverAdapter(Context context, List<ConflictResolver> conflictResolverList, OutbreakMerger outbreakMerger,
                                   OnInteractionListener interactionListener) {
        this.conflictResolverList = conflictResolverList;
        this.outbreakMerger = outbreakMerger;
        this.context = context;
        resolvers = conflictResolverList.size();
        this.interactionListener = interactionListener;
        // Both outbreaks and their modified dates must be available here, because the format call
        // runs eagerly while the adapter is constructed.
        localInfo = context.getString(R.string.by) + " " + outbreakMerger.getLocalBreak().getModifiedBy() + "\n" + DateFormatUtils.DATE_TIME_CONFLICT_DISPLAY_FORMAT.format(outbreakMerger.getLocalBreak().getModifiedDate());
        serverInfo = context.getString(R.string.by) + " " + outbreakMerger.getServerBreak().getModifiedBy() + "\n" + DateFormatUtils.DATE_TIME_CONFLICT_DISPLAY_FORMAT.format(outbreakMerger.getServerBreak().getModifiedDate());
    }

    private String blue = "#1D93CF";
    private String gray = "#D6D6D6";

    /**
     * The layout follows getItemViewType: FIELD_MERGE_TYPE gets the field layout, and any other
     * value falls through to the group layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == FIELD_MERGE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resolver_field_view, parent, false);
            return new FieldViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resolver_group_view, parent, false);
            return new GroupViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Holders are recycled, so the old row's listeners and highlights are removed before this
        // row's state is applied; otherwise a tap during binding could change the wrong resolver.
        holder.serverRadioButton.setOnClickListener(null);
        holder.localRadioButton.setOnClickListener(null);

        holder.serverRadioButton.setCardBackgroundColor(Color.parseColor(gray));
        holder.localRadioButton.setCardBackgroundColor(Color.parseColor(gray));

        final ConflictResolver conflictResolver = conflictResolverList.get(position);
        if (holder.getType() == FIELD_MERGE_TYPE) {
            FieldViewHolder fieldViewHolder = (FieldViewHolder) holder;
            fieldViewHolder.displayName.setText(Html.fromHtml(conflictResolver.getMerger().getDisplayName()));
            fieldViewHolder.localInfo.setText(Html.fromHtml(localInfo));
            fieldViewHolder.serverInfo.setText(Html.fromHtml(serverInfo));

            // A null local value means this resolver has never been shown. Empty results are
            // stored as "", so the values are worked out only once per resolver.
            if (conflictResolver.getDisplayValueLocal() == null) {
                String formattedValue = conflictResolver.getMerger().displayFormattedValue(outbreakMerger.getLocalBreak());
                conflictResolver.setDisplayValueLocal(StringUtils.isEmpty(formattedValue) ? "" : formattedValue);
                formattedValue = conflictResolver.getMerger().displayFormattedValue(outbreakMerger.getServerBreak());
                conflictResolver.setDisplayValueServer(StringUtils.isEmpty(formattedValue) ? "" : formattedValue);
            }
            fieldViewHolder.localText.setText(Html.fromHtml((conflictResolver.getDisplayValueLocal())));
            fieldViewHolder.serverText.setText(Html.fromHtml((conflictResolver.getDisplayValueServer())));
        } else {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            String mergeString = conflictResolver.getMerger().getDisplayName();
            groupViewHolder.displayName.setText(Html.fromHtml(mergeString));
            groupViewHolder.localInfo.setText(Html.fromHtml(localInfo));
            groupViewHolder.serverInfo.setText(Html.fromHtml(serverInfo));

            // Group text is built once and cached in three parts: local-only lines, server-only
            // lines and lines both sides share.
            if (conflictResolver.getDisplayValueLocal() == null) {

                GroupDisplayValue displayValue = groupMergeString((GroupFieldMerger) conflictResolver.getMerger());

                conflictResolver.setDisplayValueLocal(displayValue.localValue);
                conflictResolver.setDisplayValueServer(displayValue.serverValue);
                conflictResolver.setDisplayValueCommon(displayValue.commonValue);
            }
            // Groups with more than 7 fields start collapsed behind the expand button. Smaller
            // groups show both value columns on every bind.
            if (((GroupFieldMerger) conflictResolver.getMerger()).getFields().size() > 7)
                enableCompression(groupViewHolder);
            else {
                groupViewHolder.expandButton.setVisibility(View.GONE);
                groupViewHolder.localText.setVisibility(View.VISIBLE);
                groupViewHolder.serverText.setVisibility(View.VISIBLE);
            }
            // Trimmed because groupMergeString may leave leading or trailing whitespace coming
            // from formatted values.
            groupViewHolder.localText.setText(Html.fromHtml(conflictResolver.getDisplayValueLocal().trim()));
            groupViewHolder.serverText.setText(Html.fromHtml(conflictResolver.getDisplayValueServer().trim()));
            groupViewHolder.commonText.setText(Html.fromHtml(conflictResolver.getDisplayValueCommon().trim()));
        }

        // Only the chosen side turns blue; a row still in Conflict keeps both cards gray from the
        // reset above.
        if (conflictResolver.getMergeType() == FieldMerger.MergeType.Local)
            holder.localRadioButton.setCardBackgroundColor(Color.parseColor(blue));
        else if (conflictResolver.getMergeType() == FieldMerger.MergeType.Server)
            holder.serverRadioButton.setCardBackgroundColor(Color.parseColor(blue));

        // Tapping the already chosen Local card deselects it and puts the row back in Conflict
        // (count plus one). Switching from Server to Local leaves the count unchanged, and going
        // from Conflict to Local lowers it by one. Example: three rows, all in Conflict, start at
        // 3; choosing a side on each brings the count to 0, and the listener then receives true.
        holder.localRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.serverRadioButton.setCardBackgroundColor(Color.parseColor(gray));
                if (conflictResolver.getMergeType() == FieldMerger.MergeType.Local) {
                    holder.localRadioButton.setCardBackgroundColor(Color.parseColor(gray));
                    conflictResolver.setMergeType(FieldMerger.MergeType.Conflict);
                    resolvers++;
                } else {
                    if (conflictResolver.getMergeType() == FieldMerger.MergeType.Conflict)
                        resolvers--;
                    holder.localRadioButton.setCardBackgroundColor(Color.parseColor(blue));
                    conflictResolver.setMergeType(FieldMerger.MergeType.Local);
                }
                interactionListener.updateResolveStatus(resolvers == 0);
            }
        });
        // Mirror of the local handler with the roles swapped, so the two cards act like a radio
        // pair that can also be fully cleared.
        holder.serverRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.localRadioButton.setCardBackgroundColor(Color.parseColor(gray));
                if (conflictResolver.getMergeType() == FieldMerger.MergeType.Server) {
                    holder.serverRadioButton.setCardBackgroundColor(Color.parseColor(gray));
                    conflictResolver.setMergeType(FieldMerger.MergeType.Conflict);
                    resolvers++;
                } else {
                    if (conflictResolver.getMergeType() == FieldMerger.MergeType.Conflict)
                        resolvers--;
                    holder.serverRadioButton.setCardBackgroundColor(Color.parseColor(blue));
                    conflictResolver.setMergeType(FieldMerger.MergeType.Server);
                }
                interactionListener.updateResolveStatus(resolvers == 0);
            }
        });
    }

    /**
     * The expanded state is not stored, so a large group collapses again each time its row is
     * rebound.
     */
    private void enableCompression(final GroupViewHolder groupViewHolder) {
        groupViewHolder.serverText.setVisibility(View.GONE);
        groupViewHolder.localText.setVisibility(View.GONE);
        groupViewHolder.expandButton.setVisibility(View.VISIBLE);

        groupViewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupViewHolder.expandButton.setVisibility(View.GONE);
                groupViewHolder.localText.setVisibility(View.VISIBLE);
                groupViewHolder.serverText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * For each field of the group, it runs that field's merge on the two outbreaks and sorts the
     * result. A conflict lists the field on both sides. Equal formatted values go to the common
     * text. Any other case lists both sides, with the server value in italics when the merge
     * picked Server. Nested groups are handled by recursion, and only their local and server text
     * is added, so their common lines are dropped.
     */
    private GroupDisplayValue groupMergeString(GroupFieldMerger groupFieldMerger) {
        GroupDisplayValue groupDisplayValue = new GroupDisplayValue();
        StringBuilder local = new StringBuilder();
        StringBuilder server = new StringBuilder();
        StringBuilder common = new StringBuilder();

        for (int i = 0; i < groupFieldMerger.getFields().size(); i++) {
            Merger merger = (Merger) groupFieldMerger.getFields().get(i);
            if (merger instanceof GroupFieldMerger) {
                GroupDisplayValue subGroupDisplayValue = groupMergeString((GroupFieldMerger) merger);
                local.append(subGroupDisplayValue.localValue).append("<br/>");
                server.append(subGroupDisplayValue.serverValue).append("<br/>");
            } else {
                FieldMerger.MergeType mergeType = merger.merge(outbreakMerger.getLocalBreak(),
                        outbreakMerger.getServerBreak(),
                        outbreakMerger.getServerBreak(),
                        outbreakMerger.getMergedBreak());

                // Each leaf entry is "name : value" followed by two breaks, which puts a blank
                // line between entries.
                if (mergeType == FieldMerger.MergeType.Conflict) {
                    local.append(merger.getDisplayName()).append(" : ").append(merger.displayFormattedValue(outbreakMerger.getLocalBreak())).append("<br/><br/>");
                    server.append(merger.getDisplayName()).append(" : ").append(merger.displayFormattedValue(outbreakMerger.getServerBreak())).append("<br/><br/>");
                } else if (StringUtils.equals(merger.displayFormattedValue(outbreakMerger.getLocalBreak()), merger.displayFormattedValue(outbreakMerger.getServerBreak()))) {
                    common.append(merger.getDisplayName()).append(" : ").append(merger.displayFormattedValue(outbreakMerger.getLocalBreak())).append("<br/><br/>");
                } else {
                    local.append(merger.getDisplayName()).append(" : ").append(merger.displayFormattedValue(outbreakMerger.getLocalBreak())).append("<br/><br/>");
                    if (mergeType == FieldMerger.MergeType.Server) {
                        server.append(merger.getDisplayName()).append(" : <i>").append(merger.displayFormattedValue(outbreakMerger.getServerBreak())).append("</i><br/><br/>");
                    } else {
                        server.append(merger.getDisplayName()).append(" : ").append(merger.displayFormattedValue(outbreakMerger.getServerBreak())).append("<br/><br/>");
                    }
                }
            }
        }
        // Trailing breaks are stripped and then a single one is added back when text remains. For
        // example, "A : 1<br/><br/>" becomes "A : 1<br/>", and an empty side stays "".
        groupDisplayValue.localValue = removeBlankSpacesAtEnd(local.toString()) + (removeBlankSpacesAtEnd(local.toString()).length() > 0 ? "<br/>" : "");
        groupDisplayValue.serverValue = removeBlankSpacesAtEnd(server.toString()) + (removeBlankSpacesAtEnd(server.toString()).length() > 0 ? "<br/>" : "");
        groupDisplayValue.commonValue = common.toString();
        return groupDisplayValue;
    }

    /**
     * Recursively cuts the last five characters while they equal "<br/>" in any letter case. Null
     * or shorter strings come back unchanged.
     */
    private String removeBlankSpacesAtEnd(String string) {
        if (string != null && string.length() >= 5) {
            String lastElements = string.substring(string.length() - 5);
            if (lastElements.equalsIgnoreCase("<br/>"))
                return removeBlankSpacesAtEnd(string.substring(0, string.length() - 5));
        }
        return string;
    }

    /**
     * The resolver's type must be FIELD_MERGE_TYPE or GROUP_MERGE_TYPE, because onBindViewHolder
     * casts the holder based on it.
     */
    @Override
    public int getItemViewType(int position) {
        return conflictResolverList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return conflictResolverList.size();
    }

    public interface OnInteractionListener {
        void updateResolveStatus(boolean isValid);
    }

    /**
     * Holds the two side cards that every row layout provides. getType lets the bind code tell
     * which subclass to cast to.
     */
    abstract class ViewHolder extends RecyclerView.ViewHolder {
        CardView localRadioButton;
        CardView serverRadioButton;

        ViewHolder(View view) {
            super(view);
            localRadioButton = view.findViewById(R.id.local_radio);
            serverRadioButton = view.findViewById(R.id.server_radio);
        }

        public abstract int getType();

    }

    private class FieldViewHolder extends ViewHolder {
        TextView displayName, localText, serverText;
        TextView localInfo, serverInfo;

        FieldViewHolder(View view) {
            super(view);
            displayName = view.findViewById(R.id.display_name);
            localText = view.findViewById(R.id.local_text);
            serverText = view.findViewById(R.id.server_text);
            localInfo = view.findViewById(R.id.local_info);
            serverInfo = view.findViewById(R.id.server_info);
        }

        @Override
        public int getType() {
            return FIELD_MERGE_TYPE;
        }
    }

    private class GroupViewHolder extends ViewHolder {
        TextView displayName, localText, serverText, commonText;
        TextView localInfo, serverInfo;
        /**
         * These look up the same ids as the base class's radio fields.
         */
        CardView serverRadio, localRadio;
        View expandButton;

        GroupViewHolder(View view) {
            super(view);
            displayName = view.findViewById(R.id.display_name);
            localText = view.findViewById(R.id.local_text);
            serverText = view.findViewById(R.id.server_text);
            localInfo = view.findViewById(R.id.local_info);
            serverInfo = view.findViewById(R.id.server_info);
            commonText = view.findViewById(R.id.common_fiels);
            serverRadio = view.findViewById(R.id.server_radio);
            localRadio = view.findViewById(R.id.local_radio);
            expandButton = view.findViewById(R.id.expand_button);
        }

        @Override
        public int getType() {
            return GROUP_MERGE_TYPE;
        }
    }

    private class GroupDisplayValue {
        String localValue, serverValue, commonValue;
    }
}

/*
 * Lists crew types in a RecyclerView; each row shows a name, a minimum per-km cost, a remotely
 * loaded picture and a radio mark. The selected row is read at bind time from the
 * CrewTypesProvider singleton and is not stored in the adapter. Rows therefore change their
 * selected look only when rebound, for example after setCrewTypes notifies. The holder uses the
 * Context given to the adapter's constructor for colours, drawables and Glide.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class CrewTypeAdapter extends SelectableAdapter {

    private List<CrewType> crewTypes;
    private Context context;

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView checkView;
        private TextView nameView;
        private TextView descView;
        private ImageView imageView;
        private ProgressBar loadProgress;

        public CrewTypeViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameView = (TextView) itemView.findViewById(R.id.crew_group_name);
            this.checkView = (ImageView) itemView.findViewById(R.id.crew_group_check);
            this.loadProgress = (ProgressBar) itemView.findViewById(R.id.image_load_wait_bar);
            this.imageView = (ImageView) itemView.findViewById(R.id.crew_group_image);
            this.descView = (TextView) itemView.findViewById(R.id.crew_group_desc);
            // Before API 21 the indeterminate spinner is tinted to the accent colour through a
            // colour filter.
            if (Build.VERSION.SDK_INT < 21) {
                this.loadProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Line counts are only known after layout, so this waits for the next layout pass and then
         * caps the view at maxLines.
         */
        private void limitLines(final TextView textView, final int maxLines) {
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so that the setText and setLines below, which
                    // cause another layout, do not run it again.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int lines;
                    if (textView.getLineCount() > maxLines) {
                        // getLineEnd is zero-based, so maxLines - 1 is the last allowed line. With
                        // maxLines 6 and that line ending at character 240, the text becomes its
                        // first 234 characters plus "...".
                        int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                        String text = textView.getText().subSequence(0, lineEndIndex - maxLines) + "...";
                        textView.setText(text);
                        lines = maxLines;
                    } else {
                        lines = textView.getLineCount();
                    }
                    // setLines fixes the height to the resulting count, so short descriptions keep
                    // their own number of lines.
                    textView.setLines(lines);
                }
            });
        }

        private void bindText(CrewType crewType) {
            nameView.setText(crewType.getName());
            descView.setText(crewType.getMinCostForKmTextFormat());
            CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            // When nothing is selected, the name colour is left as it was.
            if (selectedCrewType != null) {
                nameView.setTextColor((selectedCrewType.equals(crewType))
                        ? ContextCompat.getColor(context, R.color.accent)
                        : ContextCompat.getColor(context, R.color.secondary_text_color)
                );
            }
        }

        private void bindCheck(CrewType crewType) {
            // equals against a null selection is false, so with nothing selected every row shows
            // the inactive mark.
            Drawable checkDrawable = (crewType.equals(CrewTypesProvider.getInstance().getSelectedCrewType()))
                    ? DrawableUtils.getDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive);
            checkView.setImageDrawable(checkDrawable);
        }

        private void bindImage(CrewType crewType) {
            // The spinner is shown at the start of every bind, so a recycled row does not keep a
            // state from its previous item.
            loadProgress.setVisibility(View.VISIBLE);
            if (crewType.getImgPath().isEmpty()) {
                imageView.setImageDrawable(null);
                loadProgress.setVisibility(View.GONE);
            } else {
                // Glide is asked for 40% of the screen width at a 2:1 ratio, for example 432 x 216
                // px on a 1080 px screen.
                int imageWidth = (int) (ScreenUtils.getScreenWidth() * 0.4);
                int imageHeight = (int) (imageWidth * 0.5);
                Glide.with(context)
                        .load(crewType.getImgPath())
                        .override(imageWidth, imageHeight)
                        .listener(new RequestListener<Drawable>() {
                            // Both callbacks hide the spinner and return false, which lets Glide
                            // continue its usual handling of the target.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadProgress.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                loadProgress.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }

        private void bindAlpha(CrewType crewType) {
            CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            float alpha = 0.5f;
            if (selectedCrewType != null && crewType != null) {
                // bindText and bindCheck use equals, but this match needs both an equal id and an
                // equal name. Every other row is drawn at half opacity.
                if (selectedCrewType.getId().equals(crewType.getId()) && selectedCrewType.getName().equals(crewType.getName())) {
                    alpha = 1f;
                }
            }
            itemView.setAlpha(alpha);
        }

        void bind(CrewType crewType, int position) {
            // A null crew type leaves the holder showing whatever it held before.
            if (crewType != null) {
                bindText(crewType);
                bindCheck(crewType);
                bindImage(crewType);
                bindClickListener(itemView, position);
                // The description gets the same click binding as the row, so taps on it report the
                // same position.
                bindClickListener(descView, position);
                limitLines(descView, 6);
                bindAlpha(crewType);
            }
        }
    }

    public void bindItem(CrewTypeViewHolder holder, int position) {
        // This runs only when getItemCount is positive, which requires a non-null list.
        holder.bind(this.crewTypes.get(position), position);
    }

    public CrewTypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Создаем новый view и ViewHolder, который будет его хранить
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew, parent, false);
        return new CrewTypeViewHolder(listItem);
    }

    public CrewTypeAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (this.crewTypes != null) ? this.crewTypes.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CrewTypeViewHolder) holder, position);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        // Rebinds every row, which also refreshes the selected look read from the provider.
        notifyDataSetChanged();
    }
}

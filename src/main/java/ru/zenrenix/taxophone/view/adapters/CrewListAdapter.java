/*
 * The adapter lists Crew cards and hands each row to a CarInfoViewHolderBinder, while
 * CarInfoLoader fills in driver names and photos. A photo comes from Base64 data the crew already
 * holds, from an address through Glide, or from CrewProvider. In every case the image view is
 * first tagged with its crew, and a result is applied only while that tag still matches. Server
 * loads run on an io thread, report back on the main thread, and are kept in a CompositeDisposable
 * that the caller owns. A failed Glide load falls back to the server load, and a failed server
 * load or an undecodable photo ends in the default photo.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

/**
 * Crew cards of the crew list: driver photo and name, then the car. Rows are filled by
 * CarInfoViewHolderBinder; clicks report the row position.
 */
public class CrewListAdapter extends SelectableAdapter<CrewListAdapter.CrewViewHolder> {

    /**
     * Made once with the adapter and kept for its whole life; it is disposed when the adapter
     * leaves its RecyclerView.
     */
    private final CarInfoViewHolderBinder binder;
    private List<Crew> items = new ArrayList<>();

    public CrewListAdapter(Context context) {
        binder = new CarInfoViewHolderBinder(context);
    }

    /**
     * Keeps the list (null counts as empty) without notifying; the caller refreshes the adapter.
     */
    public void setItems(List<Crew> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    /**
     * The list the rows show, in row order.
     */
    public List<Crew> getItems() {
        // Returns the held list itself, not a copy.
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CrewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_card, parent, false);
        return new CrewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CrewViewHolder holder, int position) {
        // Filling the card is left to the binder; the click listener goes on the whole card.
        binder.bind(holder.itemView, items.get(position));
        bindClickListener(holder.itemView, position);
    }

    /**
     * Photo loads still running for the rows stop when the list lets the adapter go.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        binder.dispose();
    }

    static class CrewViewHolder extends RecyclerView.ViewHolder {
        CrewViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Fills the driver part of a crew card. Photo loads go into the given container, so clearing
     * it stops them. A reused row is marked with its crew, so a late photo of the previous crew
     * is not shown in it.
     */
    public static class CarInfoLoader {

        /**
         * Owned by the caller; the loader only adds to it and never disposes it.
         */
        private final CompositeDisposable disposables;
        /**
         * Used only for the Glide requests.
         */
        private final Context context;

        public CarInfoLoader(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * One name part per line, e.g. surname, name, patronymic; unused lines are hidden. Parts
         * beyond the third are added to the third line.
         */
        public void loadNames(Crew crew, TextView first, TextView second, TextView third) {
            // Example: parts A, B, C, D fill the lines A, B and "C D"; the single part A shows A
            // and hides the other two lines; null parts hide all three.
            String[] parts = crew.getNameParts();
            TextView[] lines = {first, second, third};

            for (int i = 0; i < lines.length; i++) {
                String text = null;
                if (parts != null && i < parts.length) {
                    text = parts[i];
                    if (i == lines.length - 1) {
                        for (int j = i + 1; j < parts.length; j++) {
                            text = text + " " + parts[j];
                        }
                    }
                }
                // A line with null text is hidden, and visibility is set on every call so that a
                // crew with fewer parts hides lines shown for an earlier crew.
                lines[i].setText(text);
                lines[i].setVisibility(text != null ? View.VISIBLE : View.GONE);
            }
        }

        public void clearNames(TextView first, TextView second, TextView third) {
            // Only the texts are cleared; visibility stays as the last loadNames call left it.
            first.setText(null);
            second.setText(null);
            third.setText(null);
        }

        /**
         * Shows the photo the crew already holds, or asks the server for it first. Without a photo
         * the default picture is shown.
         */
        public void loadDriverPhoto(ImageView photoView, Crew crew, ProgressBar progressBar) {
            // The view is tagged before any load starts, so a later call for another crew on this
            // view makes the results of this one stale.
            photoView.setTag(R.id.driver_photo, crew);

            // A photo the crew already holds is shown at once, with no request.
            if (crew.getPhoto() != null) {
                showPhoto(photoView, crew, progressBar);
                return;
            }

            // The load runs on an io thread and the result is applied on the main thread, where
            // views may be touched; showPhoto compares the tag with the crew the provider emits,
            // so the photo shows only when that is the object tagged above.
            disposables.add(CrewProvider.getInstance().loadDriverPhoto(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> showPhoto(photoView, loaded, progressBar),
                            error -> {
                                Logger.getInstance().logException(error);
                                // The stale check on error uses the crew passed in, not a loaded
                                // one.
                                showDefaultPhoto(photoView, crew, progressBar);
                            }));
        }

        /**
         * Loads the photo from its address; when that fails the photo is asked from the server.
         */
        public void loadDriverPhotoUrl(ImageView photoView, String url, ProgressBar progressBar, Crew crew) {
            photoView.setTag(R.id.driver_photo, crew);

            // These Glide requests hang on the context given at construction, not on the
            // disposables, so clearing the container does not cancel them.
            Glide.with(context)
                    .load(url)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Falls back to the server load, which tags the view again with the
                            // same crew.
                            loadDriverPhoto(photoView, crew, progressBar);
                            // Returning true tells Glide the failure is handled, so Glide sets no
                            // error image on the view.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide put the image into the view as usual;
                            // this callback only hides the progress bar.
                            return false;
                        }
                    })
                    .into(photoView);
        }

        /**
         * The crew's photo is Base64 image data; anything that does not decode counts as no photo.
         */
        private void showPhoto(ImageView photoView, Crew crew, ProgressBar progressBar) {
            // The tag is compared by reference, so a different Crew object, even for the same
            // driver, counts as another crew and the result is dropped.
            if (photoView.getTag(R.id.driver_photo) != crew) {
                return;
            }

            Bitmap bitmap = null;
            try {
                // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray
                // returns null for bytes that are not an image; both paths leave the bitmap null.
                byte[] bytes = Base64.decode(crew.getPhoto(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                // not image data
            }

            // The progress bar is hidden whether or not decoding worked.
            progressBar.setVisibility(View.GONE);
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setImageDrawable(Crew.getDefaultPhoto());
            }
        }

        private void showDefaultPhoto(ImageView photoView, Crew crew, ProgressBar progressBar) {
            // The same stale check as in showPhoto, so a failed load for an earlier crew does not
            // replace the picture of the crew now in the row.
            if (photoView.getTag(R.id.driver_photo) != crew) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            photoView.setImageDrawable(Crew.getDefaultPhoto());
        }
    }
}

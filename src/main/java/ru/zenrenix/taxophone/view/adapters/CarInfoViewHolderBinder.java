/*
 * Fills a crew card with one Crew. Car details go through CarInfoView, and driver name parts and
 * photo go through a CarInfoLoader that shares this binder's CompositeDisposable. Which photo path
 * runs depends on whether CrewProvider has driver photos enabled and whether the crew carries a
 * photo URL. dispose clears the shared disposables.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.common.ViewBinder;

public class CarInfoViewHolderBinder implements ViewBinder<Crew> {

    private CrewListAdapter.CarInfoLoader loader;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public CarInfoViewHolderBinder(Context context) {
        loader = new CrewListAdapter.CarInfoLoader(disposables, context);
    }

    /**
     * CompositeDisposable.clear disposes everything it holds but leaves the container usable, so
     * the same binder and loader can bind again afterwards.
     */
    public void dispose() {
        disposables.clear();
    }

    @Override
    public void bind(View view, Crew crew) {
        CarInfoView carInfoView = view.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);

        ImageView driverPhoto = view.findViewById(R.id.driver_photo);
        ProgressBar progressBar = view.findViewById(R.id.driver_photo_load_wait_bar);
        TextView driverName0 = view.findViewById(R.id.driver_name_0);
        TextView driverName1 = view.findViewById(R.id.driver_name_1);
        TextView driverName2 = view.findViewById(R.id.driver_name_2);
        View divider = view.findViewById(R.id.divider);

        // Clears the previous image and shows the spinner before anything loads, since a reused
        // view may still show another crew.
        driverPhoto.setImageDrawable(null);
        progressBar.setVisibility(View.VISIBLE);

        carInfoView.setSelectedCrew(crew);
        carInfoView.refresh();

        String[] driverNames = crew.getNameParts();

        loader.loadNames(crew, driverName0, driverName1, driverName2);

        if (CrewProvider.getInstance().isDriverPhotoEnabled()) {
            progressBar.setVisibility(View.VISIBLE);

            // With no URL the loader resolves the photo from the crew itself; otherwise it loads
            // the given URL.
            if (TextUtils.isEmpty(crew.getPhotoUrl())) {
                loader.loadDriverPhoto(driverPhoto, crew, progressBar);
            } else {
                loader.loadDriverPhotoUrl(driverPhoto, crew.getPhotoUrl(), progressBar, crew);
            }
        } else {
            progressBar.setVisibility(View.GONE);

            // Photos are disabled here. If name parts are present the default photo is shown; if
            // there are none, the photo view is hidden and the name fields are cleared.
            if (driverNames != null) {
                driverPhoto.setImageDrawable(Crew.getDefaultPhoto());
            } else {
                driverPhoto.setImageDrawable(null);
                driverPhoto.setVisibility(View.GONE);

                loader.clearNames(driverName0, driverName1, driverName2);
            }
        }

        // Alpha 0 makes the divider transparent while it keeps its layout space.
        divider.setAlpha(0.0f);
    }
}

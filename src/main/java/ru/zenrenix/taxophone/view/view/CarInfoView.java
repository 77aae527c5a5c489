/*
 * Inflates a layout with a description line and a distance line and fills them from the Crew set
 * by setSelectedCrew. The setters only store state; nothing changes on screen until refresh runs
 * updateView. The distance line appears only in SELECT mode and only when the crew's distance is
 * known.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The car of a crew. In the crew choice (SELECT) the distance to the crew is shown under it.
 */
public class CarInfoView extends BaseView {

    public enum DisplayType {
        SELECT
    }

    private TextView descriptionView;
    private TextView distanceView;

    private DisplayType displayType;
    private Crew crew;

    public CarInfoView(Context context) {
        super(context);
        initViews();
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CarInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor calls this, so the two text fields are bound whichever constructor is
     * used.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info_view, this, true);
        descriptionView = findViewById(R.id.car_info_description);
        distanceView = findViewById(R.id.car_info_distance);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setSelectedCrew(Crew crew) {
        this.crew = crew;
    }

    @Override
    public void refresh() {
        updateView();
    }

    @Override
    protected void updateView() {
        // Without a crew both lines are cleared, so a reused view shows no stale car.
        if (crew == null) {
            descriptionView.setText(null);
            distanceView.setVisibility(GONE);
            return;
        }
        descriptionView.setText(crew.getCarDescription());
        // The distance is in metres; 0 means it is not known.
        if (displayType == DisplayType.SELECT && crew.getDistance() > 0) {
            // Dividing by 1000 turns the metres into the kilometres the format string expects; for
            // example, 3000 metres is passed as 3.
            distanceView.setText(getContext().getString(R.string.car_info_distance_km, crew.getDistance() / 1000));
            distanceView.setVisibility(VISIBLE);
        } else {
            distanceView.setVisibility(GONE);
        }
    }
}

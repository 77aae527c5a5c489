/*
 * Binds one MapItem into an inflated icon-and-label layout, then measures and lays itself out, so
 * a caller can draw it into a bitmap without adding it to a window. Each bind sets the icon and
 * label anew, so one instance can be reused for many markers.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.map.helpers.MarkerComparators;
import ru.zenrenix.taxophone.view.view.models.MapItem;

/**
 * The picture of one map marker, drawn off screen into a bitmap: a crew's map icon, or the icon
 * of a special marker, with the item's label over it.
 */
public class CustomMapMarkerView extends FrameLayout {

    /**
     * Crew icons are drawn at this scale while the map is zoomed out (zoomAdjust).
     */
    private static final float ZOOMED_OUT_SCALE = 0.6f;

    private final ImageView iconView;
    private final TextView labelView;

    public CustomMapMarkerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_custom_map_marker_view, this, true);
        iconView = findViewById(R.id.marker_icon);
        labelView = findViewById(R.id.marker_label);
    }

    /**
     * Fills the view from the item and lays it out at its own size, so it can be drawn at once.
     */
    public void bind(MapItem item, boolean zoomAdjust) {
        Integer id = item.getId();
        // A positive id marks a crew. Its bitmap comes from CrewType, using the icon type the item
        // picks with the crew type comparator.
        if (id != null && id > 0) {
            Bitmap icon = CrewType.getIcon(item.getIconType(MarkerComparators.crewTypeComparator()));
            if (zoomAdjust && icon != null) {
                // For example, a 50×80 icon becomes 30×48. Math.max keeps each side at least 1 px,
                // since createScaledBitmap rejects a zero size.
                icon = Bitmap.createScaledBitmap(icon, Math.max(1, (int) (icon.getWidth() * ZOOMED_OUT_SCALE)),
                        Math.max(1, (int) (icon.getHeight() * ZOOMED_OUT_SCALE)), true);
            }
            iconView.setImageBitmap(icon);
        } else if (item.getIconRes() != 0) {
            iconView.setImageResource(item.getIconRes());
        } else {
            iconView.setImageDrawable(null);
        }

        boolean hasLabel = !TextUtils.isEmpty(item.getLabel());
        labelView.setText(hasLabel ? item.getLabel() : null);
        labelView.setVisibility(hasLabel ? VISIBLE : GONE);

        // UNSPECIFIED lets the view take exactly the size of its content, icon and label included.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}

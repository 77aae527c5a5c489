/*
 * Shows one crew type from CrewTypesProvider as a detail card. newInstance keeps the object in a
 * field and also stores its id in the arguments. onCreate uses that id to look the type up again
 * after the system recreates the fragment. onViewCreated fills each text and hides it when empty,
 * and loads the picture with Glide, using the type's icon as the fallback.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Detail card of one crew type: picture, name, the cars it uses, the minimal price and, for
 * partners, their note.
 */
public class CrewTypeFragment extends Fragment {

    private static final String ARG_CREW_TYPE_ID = "crew_type_id";

    /**
     * A fragment the system recreates finds its crew type again by the id in its arguments.
     */
    private CrewType crewType;

    /**
     * A type without an id gets no arguments. After recreation such a fragment has no type and
     * shows the bare layout.
     */
    public static CrewTypeFragment newInstance(CrewType crewType) {
        CrewTypeFragment fragment = new CrewTypeFragment();
        fragment.crewType = crewType;
        if (crewType != null && crewType.getId() != null) {
            Bundle args = new Bundle();
            args.putInt(ARG_CREW_TYPE_ID, crewType.getId());
            fragment.setArguments(args);
        }
        return fragment;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the lookup only when the field is empty, which happens only to a recreated
        // fragment. The lookup may still return null.
        if (crewType == null && getArguments() != null && getArguments().containsKey(ARG_CREW_TYPE_ID)) {
            crewType = CrewTypesProvider.getInstance().getCrewTypeById(getArguments().getInt(ARG_CREW_TYPE_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no type nothing is filled, and the layout's default contents stay visible.
        if (crewType == null) {
            return;
        }

        ImageView imageView = view.findViewById(R.id.crew_type_image);
        setTextOrHide(view.findViewById(R.id.crew_type_name), crewType.getName());
        setTextOrHide(view.findViewById(R.id.crew_type_cars), crewType.getCars());
        setTextOrHide(view.findViewById(R.id.crew_type_min_cost), crewType.getMinCostForKmTextFormat());
        setTextOrHide(view.findViewById(R.id.crew_type_partner_info), crewType.getPartnerInfo());

        // The type's own picture when it has one, otherwise its map icon.
        if (TextUtils.isEmpty(crewType.getImgPath())) {
            imageView.setImageDrawable(Crew.getDefaultIcon(crewType));
        } else {
            // Bound to the fragment, so Glide drops the load when the fragment goes away. A failed
            // load shows the same icon as the no-picture case.
            Glide.with(this)
                    .load(crewType.getImgPath())
                    .error(Crew.getDefaultIcon(crewType))
                    .into(imageView);
        }
    }

    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}

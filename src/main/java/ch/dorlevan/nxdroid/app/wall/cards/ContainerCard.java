package ch.dorlevan.nxdroid.app.wall.cards;

import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import bo.com.viva.velocimetro.R;

/**
 * Base abstract class for custom cards that have a frame container.
 */
public abstract class ContainerCard extends WallCard {

    protected FrameLayout container;

    public ContainerCard(View view, FragmentManager fm, LayoutInflater inflater) {
        super(view, fm, inflater);
    }

    /**
     * Finds the data container and inflates the card's data layout into it.
     */
    @Override
    protected final void bindViews() {
        // This runs from the WallCard constructor, before this class's field initializers. Giving
        // container an initializer would overwrite the value set here.
        container = (FrameLayout) vista.findViewById(R.id.card_container_data);
        if (inflater != null && container != null) {
            int layoutRes = getDataLayoutRes();
            // 0 means no data layout. With attachToRoot true, the layout is added into the
            // container.
            if (layoutRes > 0) {
                inflater.inflate(layoutRes, container, true);
            }
        }
        // The base lookups run after inflation, so ids inside the data layout can also be found.
        super.bindViews();
    }

    /**
     * Provide the layout resource to the card holder.
     *
     * @return the resource of the layout inflated into the data container, or 0 for none
     */
    @LayoutRes protected int getDataLayoutRes() {
        // This is called during the base constructor, so overrides must not read subclass fields.
        return 0;
    }

}

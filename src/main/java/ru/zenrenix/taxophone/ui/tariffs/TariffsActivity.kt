/*
 * Shows the tariffs screen, which start() launches. onCreate inflates the layout, binds views and
 * injects the presenter and view through a fresh TariffsComponent. It then gives the top bar this
 * activity as its click listener and inserts the view into the container. Finally it attaches the
 * view, starts the presenter and requests tariffs. onDestroy stops the presenter.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.di.component.DaggerTariffsComponent
import ru.zenrenix.taxophone.di.module.TariffsModule
import ru.zenrenix.taxophone.ui.callbacks.BaseActivity
import ru.zenrenix.taxophone.ui.callbacks.Contracts
import ru.zenrenix.taxophone.ui.tariffs.TariffsContract.TariffsPresenter
import ru.zenrenix.taxophone.ui.tariffs.TariffsContract.View2
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class TariffsActivity : BaseActivity(), Contracts.ClickListener {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context, TariffsActivity::class.java)
            // When context is null, no activity is started.
            context?.startActivity(intent)
        }
    }

    @BindView(R.id.container) lateinit var container: ViewGroup
    @Inject lateinit var presenter: TariffsPresenter
    @Inject lateinit var view: View2

    @BindView(R.id.top_bar)
    lateinit var topBarView: TopBarView

    /**
     * The top bar calls this through ClickListener, so its action behaves like the back button.
     */
    override fun onAction() {
        onBackPressed()
    }

    fun resetFlags() {
        // Each call builds a new component and replaces both injected fields.
        DaggerTariffsComponent.builder().tariffsModule(TariffsModule(this)).build().inject(this)
    }

    override fun onCreate(arg: Bundle?) {
        super.onCreate(arg)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        // This must come after ButterKnife.bind and before any use of presenter or view, which
        // would otherwise throw on uninitialized lateinit.
        resetFlags()

        view.setupTopBar(this.topBarView, this)
        // The injected View2 must also be an Android View, or this cast throws ClassCastException.
        addViewToContainer(container.id, view as View)

        presenter.attachView(view)
        presenter.onStart()

        presenter.loadTariffs()
    }

    override fun onDestroy() {
        // This pairs with onStart in onCreate and runs before the activity is torn down.
        presenter.onStop()
        super.onDestroy()
    }

}

/*
 * Shows the stored custom API settings as a list with add, edit and delete actions. onCreate
 * builds the view model through the nested factory from the app preference store, so onCreateView
 * can read its current list. Add and row clicks go to the host activity, which must implement
 * ApiSettingsCallback. Deletions go through a confirmation dialog to the view model, whose
 * LiveData update makes the list redraw.
 */
package com.evbetia.player.app.settings.api.list

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.store.IPropertyStore
import com.powerportalz.android.player.R

class CustomApiSettingListFragment : Fragment() {

    private lateinit var viewModel: CustomSettingsListViewModel

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.api_settings_list_fragment, container, false)

        view.findViewById<Button>(R.id.add_button).setOnClickListener {
            (activity as ApiSettingsCallback).onAddClicked()
        }

        val recyclerLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The adapter keeps a reference to the settings list inside the model value read here; the
        // observer below only redraws and never hands the adapter a new list.
        val recyclerView = view.findViewById<RecyclerView>(R.id.apiListRecyclerView).also {
            it.layoutManager = recyclerLayoutManager
            it.adapter = CustomApiSettingsListAdapter(
                viewModel.settingsList.value!!.settingsList,
                { editPosition ->
                    (activity as ApiSettingsCallback).onModifyClicked(editPosition)
                },
                { deleteClickPosition ->
                    showConfirmDeleteDialog(deleteClickPosition)
                }
            )
        }

        // The observer also fires once when the view starts with the value already set, which just
        // redraws the rows.
        viewModel.settingsList.observe(viewLifecycleOwner) {
            recyclerView.adapter?.notifyDataSetChanged()
        }

        return view
    }

    private fun showConfirmDeleteDialog(deleteClickPosition: Int) {
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle("Are you sure?")

        // Deletion happens only on Yes; No closes the dialog with no action.
        builder.setPositiveButton("Yes") { _, _ ->
            viewModel.delete(deleteClickPosition)
        }
        builder.setNegativeButton("No", null)

        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = ApiSettingsViewModelFactory(
            AppContext.getInstance().envConf.preferences
        )
        // The view model is scoped to this fragment, so it survives rotation, but each new
        // fragment created by the activity gets a new one.
        viewModel = ViewModelProvider(this, factory)[CustomSettingsListViewModel::class.java]
    }

    companion object {
        fun newInstance() = CustomApiSettingListFragment()
    }

    class ApiSettingsViewModelFactory(val propertyStore: IPropertyStore) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomSettingsListViewModel(CustomApiSettingsRepository(propertyStore)) as T
        }
    }
}

/*
 * Builds a bottom sheet that lists the user's favorite sections so they can be reordered or
 * removed. The constructor inflates the view, connects a RecyclerView to the inner adapter and an
 * ItemTouchHelper, and fetches favorites on an IO thread. It delivers them on the main thread into
 * the shared sections list. refreshSections puts the cover stories section at index 0 ahead of the
 * favorites, so adapter positions are one higher than FavoritesManager indices. Drag handles start
 * drags, moves are sent to FavoritesManager, and remove buttons confirm and then remove. Both
 * paths set edited, which the dismiss listener reports.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import rx.functions.Action0
import rx.functions.Action1
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.reorder.ItemTouchCallback
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.io.FavoritesManager
import flipboard.model.Image
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.bindToActivity
import flipboard.util.ImageManager
import flipboard.util.getActivity

/**
 * section is the section the sheet was opened for, or null; navMethod is logged as target_id when
 * section is null and is also passed to removal tracking.
 */
internal class FavoritesReorderController(
        private val activity: FlipboardActivity,
        private val section: Section?,
        private val navMethod: UsageEvent.MethodEventData) {

    /**
     * Inflated without a parent; show() attaches it as the content of a new BottomSheetDialog.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById<View>(R.id.favorites_reorder_count) as TextView
    private val recyclerView: RecyclerView = contentView.findViewById<View>(R.id.favorites_reorder_recycler_view) as RecyclerView
    /**
     * Backing list for the adapter: cover stories first, then favorites. refreshSections and
     * onItemSwapped mutate it in place, and the adapter reads it directly.
     */
    internal val sections: MutableList<Section> = mutableListOf()
    private val adapter: ReorderAdapter = ReorderAdapter()
    private val touchHelper: ItemTouchHelper
    /**
     * Set when a drag ends in onItemMoved or when a remove button is tapped, even if the
     * confirmation is then cancelled. When section is null, dismissal reports it as success 1 or
     * 0.
     */
    internal var edited = false

    /**
     * touchHelper is a val, so it must be assigned here. The fetch callback is delivered on the
     * main thread, and the list stays empty until it arrives.
     */
    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // If the fetch fails, the error is only printed and the sheet shows an empty list with an
        // unchanged count.
        FavoritesManager.fetchFavorites()
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : ErrorLoggingSubscriber<List<Section>>() {
                    override fun onNext(t: List<Section>) {
                        refreshSections(t)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })

        // The helper routes drag events through ItemTouchCallback to this adapter's onItemSwapped,
        // onItemMoved and canDropOn.
        val callback = ItemTouchCallback(adapter, layoutManager, false)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Clears the list before rebuilding it, so repeated calls never duplicate cover stories. The
     * count covers favorites only: with 3 new sections and MaxFavoritesCount 10, the text is
     * formatted from 3 and 10 while the list holds 4 rows.
     */
    private fun refreshSections(newSections: List<Section>) {
        sections.clear()
        sections += FlipboardManager.instance.currentUser.coverStoriesSection // Keeps Cover Stories as 1st item
        sections.addAll(newSections)
        adapter.notifyDataSetChanged()
        countView.text = Formatter.format(activity.getString(R.string.x_of_y), newSections.size, ConfigSettingStore.config.MaxFavoritesCount)
    }

    /**
     * Every call creates a new dialog around the same contentView. On dismiss, a given section is
     * logged as a section edit_home event; otherwise a generic event records edited and navMethod.
     */
    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            if (section != null) {
                UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit_home, section)
            } else {
                val usage = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
                usage.set(UsageEvent.CommonEventData.success, if (edited) 1 else 0)
                usage.set(UsageEvent.CommonEventData.target_id, navMethod)
                usage.submit()
            }
        }
        dialog.show()
    }

    /**
     * Inner class, so it reads the controller's sections, activity, touchHelper and edited
     * directly.
     */
    internal inner class ReorderAdapter : RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder>(), ItemTouchCallback.ItemTouchAdapter {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReorderViewHolder {
            return ReorderViewHolder(parent)
        }

        /**
         * Row 0 has canDropOn false, so it shows neither a remove button nor a drag handle, which
         * keeps cover stories from being removed or dragged from the UI. The title icon appears
         * only for boards that are not root boards.
         */
        override fun onBindViewHolder(holder: ReorderViewHolder, position: Int) {
            val section = sections[position]
            holder.reorderItemView.removeButton.visibility = if (canDropOn(holder)) View.VISIBLE else View.GONE
            holder.reorderItemView.reorderHandleView.visibility = if (canDropOn(holder)) View.VISIBLE else View.GONE
            holder.reorderItemView.titleIconView.visibility = if (section.isBoard && !section.isRootBoard) View.VISIBLE else View.GONE
            holder.reorderItemView.titleTextView.text = section.displayTitle

            val tocItem = section.tocItem
            val tileImage: Image? = tocItem?.getAvailableImage()
            // Without an image that has a valid URL, the configured default magazine image is
            // loaded instead.
            if (tileImage != null && tileImage.hasValidUrl()) {
                ImageManager.createBuilder(activity)
                        .load(tileImage)
                        .loadInto(holder.reorderItemView.itemImageView)
            } else {
                ImageManager.createBuilder(activity)
                        .load(ConfigSettingStore.config.DefaultMagazineImageURLString)
                        .loadInto(holder.reorderItemView.itemImageView)
            }

            // Fresh listeners are attached on every bind, capturing this row's section, so a
            // recycled holder never acts on the section it showed before.
            holder.reorderItemView.removeButton.setOnClickListener(holder.RemoveClickListener(section))
            holder.reorderItemView.reorderHandleView.setOnTouchListener(holder.DragTouchListener())
        }

        override fun getItemCount(): Int {
            return sections.size
        }

        /**
         * Changes only the local list and animation; FavoritesManager is told in onItemMoved. For
         * example, dragging from 2 to 4 removes index 2 and inserts it at 4, so the former items 3
         * and 4 shift up one.
         */
        override fun onItemSwapped(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = targetViewHolder.adapterPosition
            sections.add(toPosition, sections.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Subtracting 1 converts adapter positions to favorite indices, because index 0 is cover
         * stories. For example, moving row 3 to row 1 calls moveFavorite(2, 0).
         */
        override fun onItemMoved(
                fromPosition: Int,
                fromViewHolder: RecyclerView.ViewHolder,
                toPosition: Int,
                toViewHolder: RecyclerView.ViewHolder
        ) {
            // Dismissed in doOnTerminate, so the progress dialog closes on both success and error.
            val progress = ProgressDialogFragment()
            progress.setMessage(R.string.reordering_process)
            progress.showIfAttached(activity, "reordering")
            edited = true
            FavoritesManager.moveFavorite(fromPosition - 1, toPosition - 1)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnTerminate(object : Action0 {
                        override fun call() {
                            progress.dismiss()
                        }
                    })
                    .bindToActivity(activity)
                    .subscribe(object : EmptyObserver<List<Section>>() {
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val alert = AlertDialogFragment()
                            alert.setTitle(R.string.compose_upload_failed_title)
                            alert.setMessage(R.string.please_try_again_later)
                            alert.showIfAttached(activity, "error")
                        }
                    })
        }

        /** First item (cover stories) not draggable */
        override fun canDropOn(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder.adapterPosition != 0
        }

        /**
         * Wraps a fresh FavoritesReorderItemView that spans the full width and has a fixed height
         * from the favorites_reorder_item_height dimension.
         */
        internal inner class ReorderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height))
            }

            /**
             * Starts the drag on finger-down on the handle. Returning false leaves the touch
             * unconsumed, so the view's other handling still runs.
             */
            inner class DragTouchListener : View.OnTouchListener {

                override fun onTouch(view: View, e: MotionEvent): Boolean {
                    if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(this@ReorderViewHolder)
                    }
                    return false
                }
            }

            /**
             * edited is set at tap time, before the user confirms, so cancelling still counts as
             * an edit.
             */
            inner class RemoveClickListener(private val section: Section) : View.OnClickListener {

                override fun onClick(view: View) {
                    edited = true
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(itemView.getActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveText(R.string.remove_button)
                    dialog.setNeutralText(R.string.cancel_button)
                    dialog.setListener(object : DialogListenerAdapter() {
                        // Removes only this row's section. On success, it tracks the edit with
                        // value 1 and rebuilds the list and count from the returned sections. On
                        // error, it tracks value 0, and the subscriber ignores the result.
                        override fun onPositive(dialog: DialogFragment?) {
                            FavoritesManager.removeFavorites(listOf(section), "carousel")
                                    .subscribeOnIo()
                                    .observeOnMainThread()
                                    .bindToActivity(itemView.getActivity())
                                    .doOnNext(object : Action1<List<Section>> {
                                        override fun call(newSections: List<Section>) {
                                            SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                            refreshSections(newSections)
                                        }

                                    })
                                    .doOnError(object : Action1<Throwable> {
                                        override fun call(e: Throwable) {
                                            SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                        }
                                    })
                                    .subscribe(EmptyObserver<List<Section>>())
                        }
                    })
                    dialog.showIfAttached(itemView.getActivity(), "remove_from_home")
                }
            }
        }
    }
}

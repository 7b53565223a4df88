/*
 * Shows a styled snackbar pinned to the top of an activity, with colors chosen by a Type.
 * infoToast reads connectivity on the caller's thread, then on the UI thread showSnackBar adds a
 * themed CoordinatorLayout to the activity's content, and only when that container attaches does
 * createSnackBar build the Snackbar, inflate the custom card into it and show it. The four
 * top-level lookups give the background, stroke, text and icon colors for each Type. When no
 * internet is reported, a fixed no-internet string replaces the caller's message.
 */
package belnolor.belnolor.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import belnolor.belnolor.R

class CustomSnackBar {

    companion object {
        private lateinit var layoutInflater: LayoutInflater

        /**
         * The optional arguments are nullable but are unwrapped with !! inside the UI-thread
         * block, so passing an explicit null for any of them throws there rather than using the
         * default.
         */
        fun infoToast(
            activity: Activity,
            message: String,
            scanner: Boolean? = false,
            type: Type? = Type.DANGER,
            close: Boolean? = false,
            iconIV: Int? = -1,
        ){
            // Read before switching threads, so the UI-thread block receives a plain Boolean.
            val internet = isInternetAvailable(activity)
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it.
            activity.runOnUiThread{
                showSnackBar(activity, message, scanner!!, type!!, close!!, iconIV!!, internet)
            }
        }

        /**
         * Returns false when there is no active network or its capabilities are null, and true
         * only when the active network advertises NET_CAPABILITY_INTERNET.
         */
        private fun isInternetAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        private fun showSnackBar(
            context: Activity,
            message: String,
            scanner: Boolean,
            type: Type,
            close: Boolean,
            iconIV: Int,
            internet: Boolean,
        ) {

            // Views built on the container take their theme attributes from R.style.AppTheme,
            // whatever the activity's own theme is.
            val contextWrapper = ContextThemeWrapper(context, R.style.AppTheme)

            // The snackbar is created once the container is attached to the window
            val coordinatorLayout = object : CoordinatorLayout(contextWrapper) {
                // Each call adds its own container, so each infoToast call leads to exactly one
                // createSnackBar call, made from this attach callback.
                override fun onAttachedToWindow() {
                    super.onAttachedToWindow()
                    createSnackBar(context,this,message, scanner, type,close,iconIV, internet)
                }
            }
            val params: WindowManager.LayoutParams = createDefaultLayoutParams()
            context.window.addContentView(coordinatorLayout,params)

        }

        /**
         * Expects coordinatorLayout to already be in a window. The Snackbar's own text stays
         * empty, and everything visible comes from the inflated card placed inside the Snackbar's
         * layout.
         */
        fun createSnackBar(
            context: Context,
            coordinatorLayout: CoordinatorLayout,
            message: String,
            scanner: Boolean,
            type: Type,
            close: Boolean,
            iconIV: Int,
            internet: Boolean,
        ) {
            Log.d("CustomSnacK","Enter")
            val behavior = BaseTransientBottomBar.Behavior()
            // Allows a swipe in either horizontal direction to dismiss the bar.
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY)
            // setDuration(7000) replaces LENGTH_LONG, so the bar stays for 7000 ms unless swiped
            // or closed first.
            val mySnackbar = Snackbar.make(
                coordinatorLayout, "",
                Snackbar.LENGTH_LONG
            ).setDuration(7000).setBehavior(behavior)
            // Local to this call, so no inflater outlives the activity it was created from.
            val layoutInflater = LayoutInflater.from(context)
            // Inflated with a null root, so the card gets its layout params from SnackbarLayout
            // when it is added below.
            val customSnackView = layoutInflater.inflate(
                R.layout.snackbar_danger_100_danger_200,
                null
            )
            // Clears the Snackbar's own background so that only the card's fill and stroke show.
            mySnackbar.getView().setBackgroundColor(Color.TRANSPARENT)
            val cardView = customSnackView.findViewById<MaterialCardView>(R.id.cardView)

            val messageTV = customSnackView.findViewById<TextView>(R.id.info_msg_tv)
            val infoIv = customSnackView.findViewById<ImageView>(R.id.info_iv)
            val closeIv = customSnackView.findViewById<ImageView>(R.id.close_iv)



            cardView.setCardBackgroundColor(getBackgroundColor(type, context))                  //Change color according to type
            cardView.setStrokeColor(getStrokeColor(type, context))
            messageTV.setTextColor(getTextColor(type, context))
            infoIv.setColorFilter(getIconColor(type, context))
            // -1 is the default and means no icon was given: the layout's own image and visibility
            // are left as they are.
            if(iconIV!=-1) {
                infoIv.setImageResource(iconIV)
                infoIv.visibility = View.VISIBLE
            }
            // The close icon is tinted with the text color rather than the icon color, so it
            // matches the message.
            closeIv.setColorFilter(getTextColor(type, context))
            closeIv.setOnClickListener {
                Log.d("CustomSnacK","Dismiss")
                mySnackbar.dismiss()
                Log.d("CustomSnacK","Dismiss2")

            }
            // Only ever made visible here; with close false it keeps whatever visibility the
            // layout declares.
            if(close)
                closeIv.visibility = View.VISIBLE

            // With no internet the caller's message is dropped, whatever the Type, e.g. a SUCCESS
            // bar would show the no-internet text.
            if(internet)
                messageTV.text = message
            else
                messageTV.text =  context.getString(R.string.no_internet_toast_msg)
            // Adds 5 dp above and below the message, converted to pixels through Utils.
            messageTV.setPadding(0, Utils.convertDpToPixel(5).toInt(),0, Utils.convertDpToPixel(5).toInt())
            messageTV.setTextAppearance(context, R.style.text_sm_semibold)


            mySnackbar.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
            // This cast holds because the Snackbar was made directly on a CoordinatorLayout.
            val paramsLayout = mySnackbar.getView().getLayoutParams() as CoordinatorLayout.LayoutParams
            // TOP pins the bar to the top of the container instead of the Snackbar's usual bottom
            // position.
            paramsLayout.gravity =Gravity.TOP
            // These margins are raw pixels, unlike the dp padding: with scanner true the bar sits
            // 120 px lower, e.g. 120 top and 10 bottom against 0 top and 10 bottom.
            if(scanner)
                paramsLayout.setMargins(0, 120, 0, 10)
            else
                paramsLayout.setMargins(0, 0, 0, 10)
            // The CoordinatorLayout reads swipe handling from the child's layout params, so the
            // behavior is set here as well as on the Snackbar.
            paramsLayout.behavior = behavior
            mySnackbar.getView().layoutParams = paramsLayout
            val snackbarLayout = mySnackbar.getView() as Snackbar.SnackbarLayout

            // 16 dp on the left and right, none on the top or bottom.
            snackbarLayout.setPadding(Utils.convertDpToPixel(16).toInt(),0, Utils.convertDpToPixel(16).toInt(),0)


            // Index 0 puts the card before the Snackbar's built-in children, so they are drawn on
            // top of it.
            snackbarLayout.addView(customSnackView, 0)
            mySnackbar.show()
            Log.d("CustomSnacK","Finish")

        }

        /**
         * Full width, height fitted to content, bottom-centre gravity, translucent format, and
         * never takes focus. BOTTOM|CENTER_HORIZONTAL has no start or end part, so resolving it
         * for left-to-right leaves it unchanged.
         */
        private fun createDefaultLayoutParams(): WindowManager.LayoutParams {
            val params = WindowManager.LayoutParams()
            params.format = PixelFormat.TRANSLUCENT
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = GravityCompat.getAbsoluteGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, View.LAYOUT_DIRECTION_LTR)
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

            return params
        }
    }

}

/**
 * Retorna o valor da cor do fundo baseado no type informado
 *
 * @param type  tipo de dados que identifica a cor utilizada
 * @param context context do Android Activity para fins de recuperar o valor das cores
 * @see Type
 * */
internal fun getBackgroundColor(type: Type, context: Context?): ColorStateList =
    when (type) {
        // Each when is used as an expression, so it must cover every Type, and a new Type needs a
        // branch in all four lookups. The context must not be null. valueOf gives a list holding
        // one color for every state.
        Type.SUCCESS -> ColorStateList.valueOf(context!!.resources.getColor(R.color.success_50))
        Type.DANGER -> ColorStateList.valueOf(context!!.resources.getColor(R.color.danger_100))
        Type.WARNING -> ColorStateList.valueOf(context!!.resources.getColor(R.color.warning_100))
        Type.INFORMATIVE_PRIMARY -> ColorStateList.valueOf(context!!.resources.getColor(R.color.second_100))
        Type.SUCCESS_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.success_500))
        Type.DANGER_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.danger_500))
        Type.WARNING_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.warning_400))
        Type.INFORMATIVE_PRIMARY_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.second_500))
    }

/**
 * Retorna o valor da cor da borda baseado no type informado
 *
 * @param type  tipo de dados que identifica a cor utilizada
 * @param context context do Android Activity para fins de recuperar o valor das cores
 * @see Type
 * */
internal fun getStrokeColor(type: Type, context: Context?): ColorStateList =
    when (type) {
        // Pairs with the background, e.g. DANGER gets a danger_100 fill and a danger_200 stroke,
        // and DANGER_HIGH gets danger_500 and danger_600.
        Type.SUCCESS -> ColorStateList.valueOf(context!!.resources.getColor(R.color.success_100))
        Type.DANGER -> ColorStateList.valueOf(context!!.resources.getColor(R.color.danger_200))
        Type.WARNING -> ColorStateList.valueOf(context!!.resources.getColor(R.color.warning_200))
        Type.INFORMATIVE_PRIMARY -> ColorStateList.valueOf(context!!.resources.getColor(R.color.second_200))
        Type.SUCCESS_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.success_600))
        Type.DANGER_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.danger_600))
        Type.WARNING_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.warning_500))
        Type.INFORMATIVE_PRIMARY_HIGH -> ColorStateList.valueOf(context!!.resources.getColor(R.color.second_600))
    }

/**
 * Retorna o valor da cor do texto baseado no type informado
 *
 * @param type  tipo de dados que identifica a cor utilizada
 * @param context context do Android Activity para fins de recuperar o valor das cores
 * @see Type
 * */
internal fun getTextColor(type: Type, context: Context?): Int =
    when (type) {
        // Returns a plain color int. The four base types all use neutral_800, the HIGH types use
        // whiteColor, and WARNING_HIGH uses warning_600 instead.
        Type.SUCCESS -> context!!.resources.getColor(R.color.neutral_800)
        Type.DANGER -> context!!.resources.getColor(R.color.neutral_800)
        Type.WARNING -> context!!.resources.getColor(R.color.neutral_800)
        Type.INFORMATIVE_PRIMARY -> context!!.resources.getColor(R.color.neutral_800)
        Type.SUCCESS_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.DANGER_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.WARNING_HIGH -> context!!.resources.getColor(R.color.warning_600)
        Type.INFORMATIVE_PRIMARY_HIGH -> context!!.resources.getColor(R.color.whiteColor)
    }

/**
 * Retorna o valor da cor do ícone baseado no type informado
 *
 * @param type  tipo de dados que identifica a cor utilizada
 * @param context context do Android Activity para fins de recuperar o valor das cores
 * @see Type
 * */
internal fun getIconColor(type: Type, context: Context?): Int =
    when (type) {
        // Base types use their _500 shade. Each HIGH type uses the same color as its text, so on
        // those bars the icon and message match.
        Type.SUCCESS -> context!!.resources.getColor(R.color.success_500)
        Type.DANGER -> context!!.resources.getColor(R.color.danger_500)
        Type.WARNING -> context!!.resources.getColor(R.color.warning_500)
        Type.INFORMATIVE_PRIMARY -> context!!.resources.getColor(R.color.second_500)
        Type.SUCCESS_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.DANGER_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.WARNING_HIGH -> context!!.resources.getColor(R.color.warning_600)
        Type.INFORMATIVE_PRIMARY_HIGH -> context!!.resources.getColor(R.color.whiteColor)
    }

package belnolor.belnolor.utils

import android.content.Context
import android.content.res.ColorStateList

import belnolor.belnolor.R

/**
 * Retorna o valor da cor do fundo baseado no type informado
 *
 * @param type  tipo de dados que identifica a cor utilizada
 * @param context context do Android Activity para fins de recuperar o valor das cores
 * @see Type
 * */
internal fun getBackgroundColor(type: Type, context: Context?): ColorStateList =
    when (type) {
        // `context` is typed nullable, but every branch dereferences it with `!!`, so a null
        // context throws NullPointerException. Each branch wraps one color in a ColorStateList
        // that applies it to every state.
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
        // Each stroke uses the next shade up from its background in the same palette. For example,
        // a danger_100 background gets a danger_200 stroke, and warning_400 gets warning_500.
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
        // The four base types share neutral_800 text. The HIGH types use whiteColor, except
        // WARNING_HIGH, which uses warning_600.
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
        // Base types take their palette's _500 shade, which is also the background of
        // SUCCESS_HIGH, DANGER_HIGH and INFORMATIVE_PRIMARY_HIGH. The HIGH types repeat their text
        // color.
        Type.SUCCESS -> context!!.resources.getColor(R.color.success_500)
        Type.DANGER -> context!!.resources.getColor(R.color.danger_500)
        Type.WARNING -> context!!.resources.getColor(R.color.warning_500)
        Type.INFORMATIVE_PRIMARY -> context!!.resources.getColor(R.color.second_500)
        Type.SUCCESS_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.DANGER_HIGH -> context!!.resources.getColor(R.color.whiteColor)
        Type.WARNING_HIGH -> context!!.resources.getColor(R.color.warning_600)
        Type.INFORMATIVE_PRIMARY_HIGH -> context!!.resources.getColor(R.color.whiteColor)
    }

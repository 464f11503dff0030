/*
 * Builds a Picasso transformation that rounds image corners with a 60 dp radius and draws a thin
 * 0.30 dp black border, without forcing an oval.
 */
package com.fenraria.fenraria.utils

import android.graphics.Color

import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Transformation

class circularTransformation {
    fun transformation(): Transformation {
        val circularT = RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0.30f)
                .cornerRadiusDp(60f)
                .oval(false)
                .build()
        return circularT
    }
}

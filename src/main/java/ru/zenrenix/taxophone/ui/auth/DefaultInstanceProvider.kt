/*
 * Returns a new ProgressDialog2 on each invoke, for use as a plain factory function.
 */
package ru.zenrenix.taxophone.ui.auth

import ru.zenrenix.taxophone.f.a.ProgressDialog2

internal object DefaultInstanceProvider : () -> ProgressDialog2 {

    override fun invoke(): ProgressDialog2 {
        return ProgressDialog2()
    }
}

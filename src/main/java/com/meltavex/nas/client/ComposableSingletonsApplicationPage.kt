/*
 * Creates twenty-eight composable function values once, when the object is first used, and keeps
 * them in internal mutable fields for the rest of the package to read. Each field wraps one
 * ApplicationPageLambda block with composableLambdaInstance, giving it a fixed integer key and
 * false as the tracked flag. It then exposes the block as a Function3 over a NavBackStackEntry,
 * the Composer and an Int. No field reads another, so the order in which they are created does not
 * change any value.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

/**
 * The casts below turn the runtime's lambda into a generic Function3, and with type erasure only
 * the Function3 part is checked at run time, so the unchecked-cast warning is suppressed for the
 * whole object.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ApplicationPageKt` {

    /**
     * Keep each integer key unchanged, because the Compose runtime keys the lambda's group by it.
     * Each field is a var, so assigning to one changes what every later reader of that field gets.
     */
    internal var lambda_1: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1507101079, false, ApplicationPageLambda1) as Function3<NavBackStackEntry, Composer, Int, Unit>

    /**
     * Field numbers and block numbers follow different orders: lambda_2 holds
     * ApplicationPageLambda12, and lambda_3 to lambda_9 hold ApplicationPageLambda22 to
     * ApplicationPageLambda28, so find a block by its name rather than by the field's number.
     */
    internal var lambda_2: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-539407904, false, ApplicationPageLambda12) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_3: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-275710879, false, ApplicationPageLambda22) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_4: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-12013854, false, ApplicationPageLambda23) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_5: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(251683171, false, ApplicationPageLambda24) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_6: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(515380196, false, ApplicationPageLambda25) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_7: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(779077221, false, ApplicationPageLambda26) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_8: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(1042774246, false, ApplicationPageLambda27) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_9: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(1306471271, false, ApplicationPageLambda28) as Function3<NavBackStackEntry, Composer, Int, Unit>

    /**
     * The order shifts again here: lambda_10 to lambda_19 hold ApplicationPageLambda2 to
     * ApplicationPageLambda11.
     */
    internal var lambda_10: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(1570168296, false, ApplicationPageLambda2) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_11: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1958465128, false, ApplicationPageLambda3) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_12: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1694768103, false, ApplicationPageLambda4) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_13: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1431071078, false, ApplicationPageLambda5) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_14: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1167374053, false, ApplicationPageLambda6) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_15: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-903677028, false, ApplicationPageLambda7) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_16: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-639980003, false, ApplicationPageLambda8) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_17: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-376282978, false, ApplicationPageLambda9) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_18: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-112585953, false, ApplicationPageLambda10) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_19: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(151111072, false, ApplicationPageLambda11) as Function3<NavBackStackEntry, Composer, Int, Unit>

    /**
     * lambda_20 to lambda_28 hold ApplicationPageLambda13 to ApplicationPageLambda21, so across
     * all fields each of ApplicationPageLambda1 to ApplicationPageLambda28 is wrapped exactly
     * once.
     */
    internal var lambda_20: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(414808097, false, ApplicationPageLambda13) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_21: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(1921175351, false, ApplicationPageLambda14) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_22: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-2110094920, false, ApplicationPageLambda15) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_23: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1846397895, false, ApplicationPageLambda16) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_24: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1582700870, false, ApplicationPageLambda17) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_25: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1319003845, false, ApplicationPageLambda18) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_26: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-1055306820, false, ApplicationPageLambda19) as Function3<NavBackStackEntry, Composer, Int, Unit>

    internal var lambda_27: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-791609795, false, ApplicationPageLambda20) as Function3<NavBackStackEntry, Composer, Int, Unit>

    /**
     * All fields start together when the object is first touched, so if any `as` cast here or
     * above failed with a ClassCastException, the object's initialisation would fail and no field
     * could be read, not only the one with the bad cast.
     */
    internal var lambda_28: Function3<NavBackStackEntry, Composer, Int, Unit> =
        composableLambdaInstance(-527912770, false, ApplicationPageLambda21) as Function3<NavBackStackEntry, Composer, Int, Unit>
}

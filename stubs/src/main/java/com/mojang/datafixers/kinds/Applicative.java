// Stand-in for Mojang's DataFixerUpper com.mojang.datafixers.kinds.Applicative (only map).
package com.mojang.datafixers.kinds;

import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {

    interface Mu extends K1 {}

    <A, R> App<F, R> map(Function<? super A, ? extends R> func, App<F, A> ts);
}

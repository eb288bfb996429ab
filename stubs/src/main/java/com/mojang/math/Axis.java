// Stand-in for Minecraft's com.mojang.math.Axis (rotations about a fixed axis).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {

    Axis YP = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}

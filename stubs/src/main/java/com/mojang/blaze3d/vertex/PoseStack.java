// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack (a stack of 4x4 transforms).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {

    /**
     * Entries hold only a position matrix; Minecraft's also carry a normal matrix.
     */
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Matrix4f());
    }

    public void pushPose() {
        poses.push(new Matrix4f(poses.peek()));
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(double x, double y, double z) {
        poses.peek().translate((float) x, (float) y, (float) z);
    }

    public void mulPose(Quaternionfc rotation) {
        poses.peek().rotate(rotation);
    }

    public void scale(float x, float y, float z) {
        poses.peek().scale(x, y, z);
    }

    /** The current transform (what Minecraft reaches through last().pose()). */
    public Matrix4f pose() {
        return poses.peek();
    }
}

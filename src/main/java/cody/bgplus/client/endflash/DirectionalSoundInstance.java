package cody.bgplus.client.endflash;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_5819;

/**
 * A sound whose source follows the camera, placed 10 blocks away from it in the
 * direction given by the two angles. The position is refreshed every tick; the
 * volume is fixed at whatever was given at construction.
 */
@Environment(EnvType.CLIENT)
public class DirectionalSoundInstance extends class_1101 {

    private final class_4184 camera;
    private final float xAngle;
    private final float yAngle;

    public DirectionalSoundInstance(class_3414 event, class_3419 source, class_5819 random, class_4184 camera, float xAngle, float yAngle, float volume) {
        super(event, source, random);
        this.camera = camera;
        this.xAngle = xAngle;
        this.yAngle = yAngle;
        // Volume is set once here and never changed by tick updates.
        this.field_5442 = volume;
        setPosition();
    }

    private void setPosition() {
        // Unit vector from the two angles scaled to 10, so the source sits 10 blocks from the
        // camera.
        class_243 dir = class_243.method_1030(this.xAngle, this.yAngle).method_1021(10.0);
        class_243 pos = camera.method_19326();
        this.field_5439 = pos.field_1352 + dir.field_1352;
        this.field_5450 = pos.field_1351 + dir.field_1351;
        this.field_5449 = pos.field_1350 + dir.field_1350;
        // Attenuation type set every time so the constant-distance source keeps the same
        // treatment.
        this.field_5440 = class_1113.class_1114.field_5478;
    }

    @Override
    public void method_16896() {
        // Recomputed each tick so the sound keeps following the camera as it moves.
        setPosition();
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): a standing torch; it needs a block below it.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    protected final SimpleParticleType flameParticle;

    public TorchBlock(SimpleParticleType flameParticle, Properties properties) {
        super(properties);
        this.flameParticle = flameParticle;
    }

    @Override public MapCodec<? extends TorchBlock> codec() { return simpleCodec(p -> new TorchBlock(flameParticle, p)); }

    /**
     * Any non-replaceable block below holds the torch here; the game needs a sturdy top centre.
     */
    @Override protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return !level.getBlockState(pos.below()).canBeReplaced();
    }
}

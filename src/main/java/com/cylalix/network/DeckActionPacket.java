/*
 * Carries one action for one deck of the DJ table, with two text fields and a number whose meaning
 * depends on the action. The handler checks the deck index, lets PacketValidation.blockEntity find
 * the table, applies the action to that deck's DeckState with the level's game time, then commits
 * the table.
 */
package com.cylalix.network;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.AudioUrls;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.DeckState;
import com.cylalix.dj.TrackIds;
import com.cylalix.dj.YouTubeLinks;
import com.cylalix.share.ShareServer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Acciones sobre un deck de la mesa DJ.
 */
public record DeckActionPacket(BlockPos pos, int deck, DeckAction action, String text, String extra,
                               long number) implements ModPacket {

    /**
     * Both strings are limited to this length when written and when read.
     */
    private static final int MAX_TEXT = 1000;

    /**
     * Builds an action that needs no arguments, with empty strings and zero as the number.
     */
    public static DeckActionPacket simple(BlockPos pos, int deck, DeckAction action) {
        return new DeckActionPacket(pos, deck, action, "", "", 0L);
    }

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(deck);
        buf.writeVarInt(action.ordinal());
        buf.writeUtf(text, MAX_TEXT);
        buf.writeUtf(extra, MAX_TEXT);
        buf.writeVarLong(number);
    }

    public static DeckActionPacket decode(FriendlyByteBuf buf) {
        return new DeckActionPacket(buf.readBlockPos(), buf.readVarInt(), DeckAction.byId(buf.readVarInt()),
                buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readVarLong());
    }

    @Override
    public void handle(PacketContext ctx) {
        if (deck < 0 || deck >= DJTableBlockEntity.DECKS) {
            return;
        }
        PacketValidation.blockEntity(ctx, pos, DJTableBlockEntity.class).ifPresent(table -> {
            long now = table.getLevel().getGameTime();
            DeckState d = table.deck(deck);
            switch (action) {
                case PLAY -> d.play(now);
                case PAUSE -> d.pause(now);
                case STOP -> d.stop();
                // Negative seek targets are raised to 0 before reaching the deck.
                case SEEK -> d.seek(Math.max(0L, number), now);
                case EJECT -> d.eject();
                case LOAD_LOCAL -> {
                    // A return inside a case leaves the lambda, so a rejected load also skips
                    // table.commit().
                    if (!TrackIds.isValid(text)) {
                        return;
                    }
                    // The number is clamped to 0..86400000 before loading; the share server is
                    // told only when the packet has a sender.
                    d.loadLocal(text, Math.max(0L, Math.min(number, 86400000L)), extra);
                    if (ctx.sender() != null) {
                        ShareServer.onLoadLocal(ctx.sender(), table, d);
                    }
                }
                // Tempo travels as a scaled integer: 10000 gives 1.0 and 12500 gives 1.25.
                case SET_TEMPO -> d.setTempo(number / 10000f, now);
                case LOAD_URL -> {
                    if (!CylaLixConfig.ALLOW_URL_AUDIO.get() || !AudioUrls.isValid(text)) {
                        return;
                    }
                    // Only the upper bound is clamped here, and a negative number sets the last
                    // argument to true.
                    d.loadUrl(text, extra, Math.min(number, 86400000L), number < 0);
                }
                case LOAD_YOUTUBE -> {
                    if (!YouTubeLinks.isValidVideoId(text)) {
                        return;
                    }
                    d.loadYouTube(text, extra);
                }
            }
            table.commit();
        });
    }
}

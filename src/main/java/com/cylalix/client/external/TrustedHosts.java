package com.cylalix.client.external;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Lista de servidores de audio remoto permitidos. Se amplía de forma permanente con
 * {@code /dj-nightclub-client permitir}.
 * La lista vive en {@link CylaLixConfig#URL_TRUSTED_HOSTS}.
 */
public final class TrustedHosts {

    private TrustedHosts() {}

    /** Registro de avisos ya emitidos para que no se repitan. */
    private static final Set<String> notified = new HashSet<>();

    /** ¿Se permite reproducir audio remoto desde {@code host}? */
    public static boolean isTrusted(String host) {
        // A null or empty host is refused even when trust-all is on.
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (CylaLixConfig.URL_TRUST_ALL.get()) {
            return true;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Matching ignores case because stored entries may not be lowercase.
        return CylaLixConfig.URL_TRUSTED_HOSTS.get().stream()
                .anyMatch(candidate -> candidate.equalsIgnoreCase(h));
    }

    /** Añade {@code host} a la lista y la persiste. */
    public static void trust(String host) {
        // isTrusted is true for any host while trust-all is on, so in that mode nothing gets added
        // to the list.
        if (host == null || host.isEmpty() || isTrusted(host)) {
            return;
        }
        List<String> list = new ArrayList<>(CylaLixConfig.URL_TRUSTED_HOSTS.get());
        list.add(host.toLowerCase(Locale.ROOT));
        CylaLixConfig.URL_TRUSTED_HOSTS.set(list);
        // A failed save is only logged. The in-memory list still allows the host until the game
        // restarts.
        try {
            CylaLixConfig.URL_TRUSTED_HOSTS.save();
        } catch (RuntimeException e) {
            CylaLix.LOGGER.warn("No se pudo guardar la lista de servidores permitidos: {}", e.getMessage());
        }
        CylaLix.LOGGER.info("Servidor de audio permitido: {}", host);
    }

    /**
     * Avisa en el chat de que {@code host} no está permitido, con un botón clicable
     * (sugiere el comando para escribirlo). Solo una vez por host y sesión.
     */
    public static void notifyUntrusted(String host) {
        Minecraft mc = Minecraft.getInstance();
        // The player check comes before add, so a notice skipped because there is no player is not
        // marked as sent. Nothing here clears the set, and hosts that differ only in case are
        // tracked separately.
        if (mc.player == null || !notified.add(host)) {
            return;
        }
        // SUGGEST_COMMAND only fills the chat input, so the player still has to send the command.
        String cmd = "/" + COMMAND + " permitir " + host;
        Component button = Component.translatable("dj_nightclub.chat.url_allow_button")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("dj_nightclub.chat.url_allow_hover", cmd))));
        mc.player.sendSystemMessage(
                Component.translatable("dj_nightclub.chat.url_untrusted", host)
                        .withStyle(ChatFormatting.GOLD)
                        .append(" ")
                        .append(button));
    }

    /** Nombre del comando cliente. */
    public static final String COMMAND = "dj-nightclub-client";
}

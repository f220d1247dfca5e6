// Stand-in for Minecraft 1.21.1 (not the real game): the server: one level, the task queue, players, commands, rules,
// recipes and loot tables (read from the classpath).
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();

    /** Queues a task for the server thread (run at the start of the next tick). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Glue: one server tick: the queued tasks, then the level. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        overworld.tick();
    }

    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return Level.OVERWORLD.equals(key) ? overworld : null; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return registries; }
    public boolean isSingleplayer() { return false; }

    /** Nobody logs in over the network here, so there is nothing to authenticate. */
    public void setUsesAuthentication(boolean online) {}

    /** The console's source: no entity, highest permission, messages printed as [console]. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }
}

// Part of the stand-in host (not the mod): the stand-in game. It calls the mod's entrypoints as Fabric does,
// then runs a script: the world (things that do real work on each side), time (the game loop), input
// (keys, clicks, chat), who and where (server kind, operator, the player's place) and output (chat on
// stdout, the text and gizmos of the last frame, screenshots). See the README for the script's lines.
package standin.game;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class Game {
    private static final Map<String, Integer> KEYS = Map.of(
            "F8", InputConstants.KEY_F8, "F9", InputConstants.KEY_F9, "Escape", InputConstants.KEY_ESCAPE);

    private final Path gameDir;
    private final Minecraft mc;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private final List<Thing> things = new ArrayList<>();
    private MinecraftServer server;
    private volatile ServerPlayer serverPlayer;
    private boolean joinedOnce;
    private boolean dedicated;
    private boolean serverHasMod = true;
    private boolean op = true;
    private ResourceKey<Level> dim = Level.OVERWORLD;
    private double px = 0.5;
    private double py = 64;
    private double pz = 0.5;

    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            mc.gui.addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            mc.gui.addMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
        }

        @Override
        public Minecraft getClient() {
            return mc;
        }

        @Override
        public LocalPlayer getPlayer() {
            return mc.player;
        }
    };

    private Game(Path gameDir, Minecraft mc) {
        this.gameDir = gameDir;
        this.mc = mc;
    }

    /** Starts the game with the mod and runs the script; 0 when every line ran, 1 at the first bad line. */
    public static int run(List<String> script, Path gameDir, boolean sodium, List<String> mainEntrypoints,
                          List<String> clientEntrypoints) throws Exception {
        Set<String> mods = new HashSet<>(List.of("minecraft", "java", "fabricloader", "fabric-api", "lagdiag"));
        if (sodium) mods.add("sodium");
        FabricLoader.init(gameDir, mods);
        for (String name : mainEntrypoints) ((ModInitializer) instantiate(name)).onInitialize();
        Minecraft mc = new Minecraft(gameDir.toFile());
        for (String name : clientEntrypoints) ((ClientModInitializer) instantiate(name)).onInitializeClient();
        Game game = new Game(gameDir, mc);
        CommandBuildContext context = new CommandBuildContext() {};
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.handlers()) {
            callback.register(game.clientCommands, context);
        }
        int lineNumber = 0;
        for (String raw : script) {
            lineNumber++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                game.perform(line);
            } catch (IllegalArgumentException e) {
                System.err.println("error: line " + lineNumber + ": " + e.getMessage());
                game.shutdown();
                return 1;
            }
        }
        game.shutdown();
        return 0;
    }

    private static Object instantiate(String name) throws ReflectiveOperationException {
        return Class.forName(name, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private void perform(String line) throws Exception {
        if (line.startsWith("/")) {
            ensureJoined();
            command(line.substring(1));
            return;
        }
        List<String> w = words(line);
        switch (w.getFirst()) {
            case "game", "sodium" -> { } // launch options, read by the launcher
            case "server" -> dedicated = choice(w, "dedicated", "integrated");
            case "mod" -> serverHasMod = choice(w, "on", "off");
            case "op" -> op = choice(w, "on", "off");
            case "join" -> join();
            case "leave" -> leave();
            case "player" -> player(w);
            case "render-distance" -> mc.options.renderDistance().set(integer(w, 1));
            case "vsync" -> mc.options.enableVsync().set(choice(w, "on", "off"));
            case "fps" -> mc.options.framerateLimit().set(integer(w, 1));
            case "entity", "block-entity", "random-tick", "scheduled-tick", "fluid-tick", "neighbor-update",
                 "particles" -> add(Thing.parse(w));
            case "run" -> {
                ensureJoined();
                mc.run((long) (number(w, 1) * 1e9));
            }
            case "slow-frame" -> mc.gameRenderer.slowNextFrame(integer(w, 1) * 1000);
            case "slow-tick" -> {
                ensureJoined();
                server.slowNextTick(integer(w, 1) * 1000);
            }
            case "gc" -> mc.collectGarbageNextTick();
            case "key" -> key(w);
            case "click" -> click(w);
            case "scroll" -> screen().mouseScrolled(integer(w, 1), integer(w, 2), 0, number(w, 3));
            case "screenshot" -> screenshot(w);
            case "text" -> {
                for (GuiGraphicsExtractor.DrawnText t : lastFrame().texts()) {
                    if (t.visible()) System.out.println("screen " + t.x() + "," + t.y() + ": " + t.text());
                }
            }
            case "gizmos" -> Gizmos.lastFrame().forEach(g -> System.out.println("gizmo: " + g));
            case "clipboard" -> System.out.println("clipboard: " + mc.keyboardHandler.getClipboard());
            default -> throw new IllegalArgumentException("unknown line '" + line + "'");
        }
    }

    // ---- who and where ----

    private void ensureJoined() throws InterruptedException {
        if (!joinedOnce) join();
    }

    private void join() throws InterruptedException {
        if (server != null) throw new IllegalArgumentException("already in the world");
        joinedOnce = true;
        MinecraftServer started = new MinecraftServer(dedicated, serverHasMod);
        started.start();
        ClientPacketListener connection = new ClientPacketListener(mc, started,
                serverHasMod ? ServerPlayNetworking.channels() : Set.of());
        onServer(started, () -> {
            for (Thing thing : things) thing.placeOnServer(started);
            ServerLevel level = started.getLevel(dim);
            ServerPlayer player = new ServerPlayer(level, "Player", op ? 4 : 0);
            player.setPos(px, py, pz);
            player.connection = new ServerGamePacketListenerImpl(player, connection, ClientPlayNetworking.channels());
            connection.setServerSide(player.connection);
            level.addFreshEntity(player);
            started.getPlayerList().getPlayers().add(player);
            serverPlayer = player;
        });
        server = started;
        enterLevel(connection);
        for (ClientPlayConnectionEvents.Join handler : ClientPlayConnectionEvents.JOIN.handlers()) {
            handler.onPlayReady(connection, new PacketSender() {}, mc);
        }
    }

    private void leave() throws InterruptedException {
        if (server == null) throw new IllegalArgumentException("not in a world");
        ClientPacketListener connection = mc.getConnection();
        for (ClientPlayConnectionEvents.Disconnect handler : ClientPlayConnectionEvents.DISCONNECT.handlers()) {
            handler.onPlayDisconnect(connection, mc);
        }
        mc.gui.setScreen(null);
        mc.setLevel(null, null, null);
        MinecraftServer stopping = server;
        onServer(stopping, () -> {
            ServerPlayer player = serverPlayer;
            if (stopping.isModded()) {
                for (ServerPlayConnectionEvents.Disconnect handler : ServerPlayConnectionEvents.DISCONNECT.handlers()) {
                    handler.onPlayDisconnect(player.connection, stopping);
                }
            }
            player.level().removeEntity(player);
            stopping.getPlayerList().getPlayers().remove(player);
        });
        stopping.halt();
        server = null;
    }

    private void shutdown() throws InterruptedException {
        if (server != null) leave();
    }

    /** The client's copy of the player's dimension, with what the world holds there. */
    private void enterLevel(ClientPacketListener connection) {
        ClientLevel level = new ClientLevel(dim);
        for (Thing thing : things) if (thing.dim == dim) thing.placeOnClient(level, mc);
        LocalPlayer player = new LocalPlayer(level);
        player.setPos(px, py, pz);
        mc.particleEngine.clearParticles();
        mc.setLevel(level, player, connection);
    }

    private void player(List<String> w) throws InterruptedException {
        px = number(w, 1);
        py = number(w, 2);
        pz = number(w, 3);
        ResourceKey<Level> to = w.size() > 4 ? dimension(w.get(4)) : dim;
        boolean moved = to != dim;
        dim = to;
        if (server == null) return;
        MinecraftServer current = server;
        onServer(current, () -> {
            ServerPlayer player = serverPlayer;
            if (moved) {
                player.level().removeEntity(player);
                ServerLevel level = current.getLevel(to);
                player.setLevel(level);
                level.addFreshEntity(player);
            }
            player.setPos(px, py, pz);
        });
        if (moved) enterLevel(mc.getConnection());
        else mc.player.setPos(px, py, pz);
    }

    private static void onServer(MinecraftServer server, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        server.execute(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    // ---- the world ----

    private void add(Thing thing) throws InterruptedException {
        things.add(thing);
        if (server == null) return;
        MinecraftServer current = server;
        onServer(current, () -> thing.placeOnServer(current));
        if (thing.dim == dim && mc.level != null) thing.placeOnClient(mc.level, mc);
    }

    /**
     * A line of the world: {@code <kind> <type> <count> <x> <y> <z> <work µs> [dimension]}, where for
     * particles the count is spawns per second. Each of them does its work in every call that handles it.
     */
    private record Thing(String kind, String type, double count, int x, int y, int z, int work, ResourceKey<Level> dim) {
        static Thing parse(List<String> w) {
            if (w.size() != 7 && w.size() != 8) {
                throw new IllegalArgumentException(w.getFirst() + " takes: type count x y z work [dimension]");
            }
            return new Thing(w.get(0), w.get(1), number(w, 2), integer(w, 3), integer(w, 4), integer(w, 5),
                    integer(w, 6), w.size() == 8 ? dimension(w.get(7)) : Level.OVERWORLD);
        }

        int n() {
            return (int) count;
        }

        BlockPos blockPos(int i) {
            return new BlockPos(x + i % 16, y + i / 256, z + i / 16 % 16);
        }

        Entity entity(int i, Level level) {
            Entity entity = new Entity(BuiltInRegistries.ENTITY_TYPE.getOrCreate(Identifier.parse(type), EntityType::new), level, work);
            entity.setPos(x + i % 4 + 0.5, y, z + i / 4 % 4 + 0.5);
            return entity;
        }

        BlockEntity blockEntity(int i) {
            return new BlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.getOrCreate(Identifier.parse(type), BlockEntityType::new),
                    blockPos(i), work);
        }

        Block block() {
            return BuiltInRegistries.BLOCK.getOrCreate(Identifier.parse(type), Block::new);
        }

        void placeOnServer(MinecraftServer server) {
            ServerLevel level = server.getLevel(dim);
            for (int i = 0; i < n() && !kind.equals("particles"); i++) {
                BlockPos pos = blockPos(i);
                switch (kind) {
                    case "entity" -> level.addFreshEntity(entity(i, level));
                    case "block-entity" -> level.setBlockEntity(blockEntity(i));
                    case "fluid-tick" -> {
                        level.setWork(pos, work);
                        level.scheduleTick(pos, BuiltInRegistries.FLUID.getOrCreate(Identifier.parse(type), Fluid::new));
                    }
                    default -> {
                        level.setBlock(pos, block().defaultBlockState());
                        level.setWork(pos, work);
                        switch (kind) {
                            case "random-tick" -> level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).randomTicking().add(pos);
                            case "scheduled-tick" -> level.scheduleTick(pos, block());
                            default -> level.addNeighborUpdater(pos);
                        }
                    }
                }
            }
        }

        void placeOnClient(ClientLevel level, Minecraft mc) {
            if (kind.equals("particles")) {
                ParticleType<?> particle = BuiltInRegistries.PARTICLE_TYPE.getOrCreate(Identifier.parse(type), ParticleType::new);
                mc.particleEngine.setWork(particle, work);
                level.addParticleSource(particle, x, y, z, count);
                return;
            }
            for (int i = 0; i < n(); i++) {
                switch (kind) {
                    case "entity" -> level.addFreshEntity(entity(i, level));
                    case "block-entity" -> level.setBlockEntity(blockEntity(i));
                    case "fluid-tick" -> { }
                    default -> {
                        level.setBlock(blockPos(i), block().defaultBlockState());
                        level.setWork(blockPos(i), work);
                    }
                }
            }
        }
    }

    // ---- input ----

    /** Chat commands go to the client's commands first, as Fabric does, then to the server. */
    private void command(String command) {
        String root = command.split(" ")[0];
        if (clientCommands.knows(root)) {
            try {
                clientCommands.execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendError(Component.literal(e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                source.sendError(Component.literal("An error occurred running that command: " + e));
            }
        } else if (mc.getConnection() != null) {
            mc.getConnection().sendCommand(command);
        } else {
            throw new IllegalArgumentException("not connected to a server");
        }
    }

    private void key(List<String> w) {
        Integer key = KEYS.get(w.size() == 2 ? w.get(1) : "");
        if (key == null) throw new IllegalArgumentException("key takes one of " + KEYS.keySet());
        Screen screen = mc.gui.screen();
        if (screen != null) screen.keyPressed(new KeyEvent(key, 0, 0));
        else KeyMapping.click(key);
    }

    /** {@code click <x> <y>}, or {@code click "<text>"} at the middle of that text on the screen. */
    private void click(List<String> w) {
        Screen screen = screen();
        int x;
        int y;
        if (w.size() == 3) {
            x = integer(w, 1);
            y = integer(w, 2);
        } else {
            GuiGraphicsExtractor.DrawnText text = find(w.get(1));
            x = text.x() + text.width() / 2;
            y = text.y() + 4;
        }
        mc.gui.setMouse(x, y);
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private GuiGraphicsExtractor.DrawnText find(String label) {
        List<GuiGraphicsExtractor.DrawnText> visible = lastFrame().texts().stream().filter(GuiGraphicsExtractor.DrawnText::visible).toList();
        return visible.stream().filter(t -> t.text().equals(label)).findFirst()
                .or(() -> visible.stream().filter(t -> t.text().contains(label)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no text '" + label + "' on the screen"));
    }

    private Screen screen() {
        Screen screen = mc.gui.screen();
        if (screen == null) throw new IllegalArgumentException("no screen is open");
        return screen;
    }

    // ---- output ----

    private GuiGraphicsExtractor lastFrame() {
        GuiGraphicsExtractor frame = mc.gui.lastFrame();
        if (frame == null) throw new IllegalArgumentException("no frame has been drawn yet");
        return frame;
    }

    private void screenshot(List<String> w) throws Exception {
        if (w.size() != 2) throw new IllegalArgumentException("screenshot takes a file name");
        Path file = gameDir.resolve(w.get(1));
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(lastFrame().paint(2), "png", file.toFile());
        System.out.println("saved " + file);
    }

    // ---- words ----

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }

    private static double number(List<String> w, int i) {
        try {
            return Double.parseDouble(w.get(i));
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException(w.getFirst() + ": expected a number in place " + i);
        }
    }

    private static int integer(List<String> w, int i) {
        try {
            return Integer.parseInt(w.get(i));
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException(w.getFirst() + ": expected a whole number in place " + i);
        }
    }

    private static boolean choice(List<String> w, String yes, String no) {
        if (w.size() == 2 && w.get(1).equals(yes)) return true;
        if (w.size() == 2 && w.get(1).equals(no)) return false;
        throw new IllegalArgumentException(w.getFirst() + " takes " + yes + " or " + no);
    }

    private static ResourceKey<Level> dimension(String name) {
        return switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "the_nether" -> Level.NETHER;
            case "the_end" -> Level.END;
            default -> throw new IllegalArgumentException("dimension is overworld, the_nether or the_end");
        };
    }
}

// Stand-in host: the NeoForge loader and the game loop of one single-player process (server and client side by side).
package host;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Runs mod loading, server start, each tick and shutdown on the calling thread of one process,
 * with the client in the same process and every mod constructed with Dist.CLIENT, unlike NeoForge,
 * where a dedicated server and a client run apart and a physical client's integrated server ticks
 * on its own thread.
 */
public final class Game {
    public static final UUID PLAYER_ID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    /**
     * Mod ids are pulled from the mods.toml text with this pattern, not read by a TOML parser as
     * NeoForge does.
     */
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Game current;

    public final List<ModContainer> mods = new ArrayList<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    /** The built-in data packs the mods offer (none is switched on here). */
    public final List<net.minecraft.server.packs.repository.Pack> packs = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;

    private Game() {
    }

    public static Game current() { return current; }

    /** Loads every mod on the class path, starts the server with one player, and joins the client. */
    public static Game start() {
        if (current != null) return current;
        Game game = new Game();
        current = game;
        game.load();
        game.startServer();
        return game;
    }

    // ---- loading ----

    private void load() {
        bootstrap();
        String toml = Resources.read("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        List<String> ids = new ArrayList<>();
        Matcher m = MOD_ID.matcher(toml);
        while (m.find()) ids.add(m.group(1));
        List<Class<?>> classes = modClasses();
        for (String id : ids) {
            Resources.addNamespace(id);
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(id, modBus);
            ModList.get().add(container);
            mods.add(container);
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id)) construct(c, modBus, container);
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(id))) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                subscribers.add(c);
            }
        }
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.FLUID, Registries.BLOCK, Registries.ITEM));
        for (Registry<?> r : BuiltInRegistries.all()) if (!order.contains(r.key())) order.add(r.key());
        for (ResourceKey<? extends Registry<?>> key : order) postMod(new RegisterEvent(key, BuiltInRegistries.byKey(cast(key))));
        postMod(new RegisterPayloadHandlersEvent());
        postMod(new net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent());
        postMod(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        postSetup(new FMLCommonSetupEvent());
        for (ModContainer c : mods)
            for (ModConfig cfg : c.getConfigs())
                if (cfg.getType() != ModConfig.Type.SERVER) loadConfig(c, cfg);
        Frames.register(this::postMod);
        postSetup(new FMLClientSetupEvent());
        Frames.loadResources(this::postMod);
        postSetup(new FMLLoadCompleteEvent());
        net.neoforged.neoforge.event.AddPackFindersEvent finders = new net.neoforged.neoforge.event.AddPackFindersEvent(net.minecraft.server.packs.PackType.SERVER_DATA);
        postMod(finders);
        packs.addAll(finders.packs());
    }

    /** The vanilla content registers itself first, as the game's bootstrap does. */
    private static void bootstrap() {
        java.util.Objects.requireNonNull(Blocks.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.level.material.Fluids.EMPTY);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        java.util.Objects.requireNonNull(com.simibubi.create.AllItems.WRENCH);
        java.util.Objects.requireNonNull(com.simibubi.create.AllBlockEntityTypes.TRACK);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    private void loadConfig(ModContainer container, ModConfig cfg) {
        if (cfg.getSpec() instanceof ModConfigSpec spec) {
            readConfig(spec, cfg);
            spec.setLoaded(true);
        }
        container.getEventBus().post(new ModConfigEvent.Loading(cfg));
    }

    /**
     * The values a player wrote in the config's file, over the defaults: the game folder's config/ for client and
     * common configs; for the server config, defaultconfigs/, which seeds every new world's (each run is a new world).
     * Plain TOML: [section] headers, then name = value lines.
     */
    private static void readConfig(ModConfigSpec spec, ModConfig cfg) {
        java.nio.file.Path file = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get()
                .resolve(cfg.getType() == ModConfig.Type.SERVER ? "defaultconfigs" : "config").resolve(cfg.getFileName());
        if (!java.nio.file.Files.isRegularFile(file)) return;
        java.util.Map<String, ModConfigSpec.ConfigValue<?>> byPath = new java.util.HashMap<>();
        for (ModConfigSpec.ConfigValue<?> v : spec.values()) byPath.put(v.path(), v);
        // Only [section] headers and plain name = value lines are read, so arrays, inline tables
        // and multi-line strings, which NeoForge's TOML parser accepts, are not handled, and a key
        // the spec does not hold throws here.
        String section = "";
        try {
            for (String line : java.nio.file.Files.readAllLines(file)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    section = line.substring(1, line.indexOf(']')).strip() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                ModConfigSpec.ConfigValue<?> value = eq < 0 ? null : byPath.get(section + line.substring(0, eq).strip());
                if (value == null) throw new IllegalStateException(file + ": no such setting: " + line);
                setConfig(value, line.substring(eq + 1).strip().replaceAll("^\"|\"$", ""));
                System.out.println("[config] " + value);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setConfig(ModConfigSpec.ConfigValue value, String text) {
        Object def = value.getDefault();
        value.set(def instanceof Boolean ? (Object) Boolean.parseBoolean(text) : def instanceof Integer ? (Object) Integer.parseInt(text)
                : def instanceof Long ? (Object) Long.parseLong(text) : def instanceof Double ? (Object) Double.parseDouble(text)
                : def instanceof Enum<?> e ? Enum.valueOf(e.getDeclaringClass(), text) : text);
    }

    private static void construct(Class<?> c, IEventBus bus, ModContainer container) {
        try {
            for (Constructor<?> k : c.getConstructors()) {
                Class<?>[] ps = k.getParameterTypes();
                Object[] args = new Object[ps.length];
                boolean ok = true;
                for (int i = 0; i < ps.length; i++) {
                    if (ps[i] == IEventBus.class) args[i] = bus;
                    else if (ps[i] == ModContainer.class) args[i] = container;
                    else if (ps[i] == Dist.class) args[i] = Dist.CLIENT;
                    else ok = false;
                }
                if (ok) {
                    k.newInstance(args);
                    return;
                }
            }
            throw new IllegalStateException("No usable constructor on " + c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + c, e.getCause() != null ? e.getCause() : e);
        }
    }

    private void postMod(Event event) {
        for (ModContainer c : mods) c.getEventBus().post(event);
    }

    /**
     * Each mod's listeners run in turn on the calling thread before the queued work runs, whereas
     * NeoForge dispatches these setup events to mods in parallel.
     */
    private void postSetup(ParallelDispatchEvent event) {
        postMod(event);
        event.runQueuedWork();
    }

    /** The classes of the folder or jar that holds the mods.toml. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Only the first mods.toml the class loader finds is scanned, whereas NeoForge loads every
        // mod file it discovers.
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        String rootText = toml.toString().substring(0, toml.toString().length() - "META-INF/neoforge.mods.toml".length());
        try {
            java.nio.file.Path root;
            if (rootText.startsWith("jar:")) {
                java.net.URI uri = java.net.URI.create(rootText.substring(0, rootText.length() - 2));
                java.nio.file.FileSystem fs;
                try {
                    fs = java.nio.file.FileSystems.newFileSystem(java.net.URI.create("jar:" + uri.toString().substring(4)), java.util.Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = java.nio.file.FileSystems.getFileSystem(java.net.URI.create("jar:" + uri.toString().substring(4)));
                }
                root = fs.getPath("/");
            } else {
                root = java.nio.file.Path.of(java.net.URI.create(rootText));
            }
            java.nio.file.Path base = root;
            try (var files = java.nio.file.Files.walk(root)) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (!rel.endsWith(".class") || rel.contains("-")) continue;
                    String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                    try {
                        out.add(Class.forName(name, false, loader));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // a class that cannot be loaded is not a subscriber
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    // ---- the server ----

    private void startServer() {
        RegistryAccess access = host.Registries.access();
        loadData(access);
        server = new MinecraftServer(access);
        Network.server(server);
        loadRecipes();
        Registry<DimensionType> types = access.dynamic(net.minecraft.core.registries.Registries.DIMENSION_TYPE);
        server.addLevel(level(Level.OVERWORLD, DimensionType.DEFAULT, true));
        server.addLevel(level(Level.NETHER, new DimensionType(0, 256, 128, false, true), false));
        server.addLevel(level(Level.END, new DimensionType(0, 256, 256, false, false), false));
        for (String file : Resources.list("data")) {
            Matcher m = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json").matcher(file);
            if (!m.matches()) continue;
            JsonObject json = JsonParser.parseString(Resources.read(file)).getAsJsonObject();
            DimensionType type = types.get(ResourceLocation.parse(json.get("type").getAsString()));
            server.addLevel(level(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2))), type == null ? DimensionType.DEFAULT : type, false));
        }
        for (ModContainer c : mods)
            for (ModConfig cfg : c.getConfigs())
                if (cfg.getType() == ModConfig.Type.SERVER) loadConfig(c, cfg);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(PLAYER_ID, "Dev"));
        player.moveTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().add(player);
        server.overworld().addFreshEntity(player);
        Client.join(player);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn(Client.player()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private ServerLevel level(ResourceKey<Level> key, DimensionType type, boolean flat) {
        ServerLevel level = new ServerLevel(server, key, type);
        if (flat) level.terrain = Game::flat;
        return level;
    }

    /** The overworld is flat: stone below y 60, dirt to 62, grass at 63. */
    public static BlockState flat(BlockPos pos) {
        int y = pos.getY();
        if (y >= 64 || y < -64) return null;
        return y == 63 ? Blocks.GRASS_BLOCK.defaultBlockState() : y >= 60 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Of the data-driven registries, only damage types and dimension types are filled: five fixed
     * damage types plus the JSON files under data/, where the game decodes every data pack
     * registry with its codec; other JSON fields such as a damage type's effects are not read.
     */
    private static void loadData(RegistryAccess access) {
        Registry<DamageType> damage = access.dynamic(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
        for (String v : List.of("generic", "thrown", "explosion", "magic", "out_of_world"))
            damage.registerRaw(ResourceLocation.withDefaultNamespace(v), new DamageType(v.equals("out_of_world") ? "outOfWorld" : v, 0.1F));
        Registry<DimensionType> types = access.dynamic(net.minecraft.core.registries.Registries.DIMENSION_TYPE);
        for (String file : Resources.list("data")) {
            String[] parts = file.split("/", 4);
            if (parts.length < 4 || !file.endsWith(".json")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
            JsonObject json = JsonParser.parseString(Resources.read(file)).getAsJsonObject();
            switch (parts[2]) {
                case "damage_type" -> damage.registerRaw(id, new DamageType(json.get("message_id").getAsString(),
                        json.has("scaling") ? json.get("scaling").getAsString() : "never", json.get("exhaustion").getAsFloat()));
                case "dimension_type" -> types.registerRaw(id, new DimensionType(json.get("min_y").getAsInt(), json.get("height").getAsInt(),
                        json.get("logical_height").getAsInt(), json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean()));
                default -> { }
            }
        }
    }

    /**
     * Every recipe file is parsed as is: NeoForge's load conditions are not checked, and an
     * unknown type or a parse error throws, where the game logs the recipe and goes on without it.
     */
    private void loadRecipes() {
        for (String file : Resources.list("data")) {
            String[] parts = file.split("/", 4);
            if (parts.length < 4 || !parts[2].equals("recipe") || !file.endsWith(".json")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
            JsonElement json = JsonParser.parseString(Resources.read(file));
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()));
            if (serializer == null) throw new IllegalStateException("Recipe " + id + ": unknown type " + json.getAsJsonObject().get("type"));
            Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                    .getOrThrow(msg -> new IllegalStateException("Recipe " + id + ": " + msg));
            server.getRecipeManager().add(new RecipeHolder<>(id, recipe));
        }
    }

    // ---- the loop ----

    /**
     * A right click on a block with the main hand, as the game runs it on either side: NeoForge's event first,
     * then the block's use (skipped for a sneaking player with an item, unless the event asks for it), then the item's.
     */
    public static InteractionResult use(Player player, Level level, BlockHitResult hit) {
        ItemStack stack = player.getMainHandItem();
        BlockState state = level.getBlockState(hit.getBlockPos());
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit));
        // A cancelled event gives PASS here, where NeoForge returns the event's cancellation
        // result.
        if (event.isCanceled()) return InteractionResult.PASS;
        // NeoForge calls the item's onItemUseFirst before the block's use unless the event denies
        // item use; that step is not taken here.
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !(player.isSecondaryUseActive() && !stack.isEmpty())) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        // The event's item-use result is not consulted here, so the item is used even where
        // NeoForge would skip it on a denied item use.
        if (!stack.isEmpty()) {
            InteractionResult r = stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            if (r != InteractionResult.PASS) return r;
            return stack.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult();
        }
        return InteractionResult.PASS;
    }

    /** One game tick: the server's levels with their tick events, then the client's. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
            level.tick();
            dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem.tick(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        }
        server.countTick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        Client.follow();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Client.level().tick();
        if (net.minecraft.client.Minecraft.getInstance().screen != null) net.minecraft.client.Minecraft.getInstance().screen.tick();
        net.minecraft.client.Minecraft.getInstance().getSoundManager().tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        Frames.frame();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs a command line as the player (permission level 4), as typed in chat. */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(new net.minecraft.commands.CommandSourceStack(server, player.serverLevel(), player,
                player.position(), new net.minecraft.world.phys.Vec2(player.getXRot(), player.getYRot()), 4,
                player.getGameProfile().getName()), line);
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(Client.player()));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        server.halt();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}

// Stand-in for Fabric API's PayloadTypeRegistry: the codec and size limit of each payload type, used to
// turn payloads into bytes and back.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>(1048576);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>(32767);

    private record Entry(StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec, int maxSize) {}

    private final int defaultMaxSize;
    private final Map<Identifier, Entry> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(int defaultMaxSize) {
        this.defaultMaxSize = defaultMaxSize;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec) {
        registerLarge(id, codec, defaultMaxSize);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> id,
                                                              StreamCodec<? super B, T> codec, int maxPacketSize) {
        // Registering an id a second time replaces the first entry here, where Fabric's registry
        // throws IllegalArgumentException.
        types.put(id.id(), new Entry((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec, maxPacketSize));
    }

    /** Encodes a payload with its registered codec; a payload over its size limit is refused. */
    public byte[] encode(CustomPacketPayload payload) {
        Entry entry = entry(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        entry.codec.encode(buf, payload);
        byte[] bytes = buf.toByteArray();
        if (bytes.length > entry.maxSize) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is " + bytes.length
                    + " bytes, over its limit of " + entry.maxSize);
        }
        return bytes;
    }

    /** Decodes bytes with the registered codec; bytes left over mean the codec read less than was written. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        CustomPacketPayload payload = entry(id).codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " has " + buf.readableBytes() + " bytes left over");
        }
        return payload;
    }

    private Entry entry(Identifier id) {
        Entry entry = types.get(id);
        if (entry == null) throw new IllegalArgumentException("Payload type " + id + " is not registered");
        return entry;
    }
}

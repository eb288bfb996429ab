package com.miveria.network.payload;

import com.miveria.auction.AuctionHouseManager;
import com.miveria.bank.BankData;
import com.miveria.util.AHItemUtil;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: buy a listing (by id). */
public record C2SBuyListing(UUID listingId) implements CustomPacketPayload {
	public static final Type<C2SBuyListing> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("auctionhouse", "c2s_buy_listing"));

	public static final StreamCodec<FriendlyByteBuf, C2SBuyListing> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public C2SBuyListing decode(FriendlyByteBuf buf) {
			return new C2SBuyListing(new UUID(buf.readLong(), buf.readLong()));
		}

		@Override
		public void encode(FriendlyByteBuf buf, C2SBuyListing v) {
			buf.writeLong(v.listingId().getMostSignificantBits());
			buf.writeLong(v.listingId().getLeastSignificantBits());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The listing is removed before anything else, so two racing buyers get at most one success.
	 * Every exit after removal either re-adds the listing or hands the item out.
	 */
	public static void handle(C2SBuyListing msg, IPayloadContext ctx) {

		ctx.enqueueWork(() -> {

			if (!(ctx.player() instanceof ServerPlayer buyer))
				return;

			// Atomically remove the listing from manager; if null, someone else bought it
			// first
			var listing = AuctionHouseManager.INSTANCE.removeById(msg.listingId());
			if (listing == null)
				return;

			// Try resolve seller UUID from listing
			MinecraftServer server = buyer.level().getServer();
			BankData bank = BankData.get(server);

			UUID sellerUuid = null;
			// A missing, blank or non-UUID sellerId leaves sellerUuid null. The buyer still pays,
			// and no one is credited.
			if (listing.sellerId() != null && !listing.sellerId().isBlank()) {
				try {
					sellerUuid = UUID.fromString(listing.sellerId());
				} catch (Exception ignored) {
				}
			}

			// Self-buy: refund the listing itemStack to buyer (cancel)
			if (sellerUuid != null && sellerUuid.equals(buyer.getUUID())) {
				// refund: give the item back to buyer; what does not fit is dropped at their feet
				var refund = AHItemUtil.stackFrom(listing.itemId(), listing.count());
				buyer.getInventory().add(refund);
				if (!refund.isEmpty()) buyer.drop(refund, false);

				// A self-buy takes no money. Clients get a fresh snapshot because the listing is
				// now gone.
				PacketDistributor.sendToAllPlayers(
						new S2CSyncListings(AuctionHouseManager.INSTANCE.buildDtoSnapshot()));
				return;
			}

			// The listing's price is per item, as the listing fee counts it
			long price = (long) Math.max(0, listing.price()) * listing.count();

			// Check buyer funds
			long buyerBal = bank.getBalance(buyer.getUUID());
			// The total is the stored per-item price times count, e.g. 15 × 12 = 180. A negative
			// stored price is charged as 0.
			if (buyerBal < price) {
				// not enough; re-add listing to manager
				AuctionHouseManager.INSTANCE.add(listing);
				return;
			}

			// Commit money
			long newBuyerBal = buyerBal - price;
			bank.setBalance(buyer.getUUID(), newBuyerBal);

			// If seller known, credit and notify them (if online)
			if (sellerUuid != null) {
				long sellerBal = bank.getBalance(sellerUuid);
				long newSellerBal = sellerBal + price;
				bank.setBalance(sellerUuid, newSellerBal);

				ServerPlayer sellerOnline = server.getPlayerList().getPlayer(sellerUuid);
				if (sellerOnline != null) {
					sellerOnline.connection.send(new ClientboundCustomPayloadPacket(
							new S2CSyncBalance(newSellerBal)));
				}
			}

			// Give purchased item to buyer; what does not fit is dropped at their feet
			var bought = AHItemUtil.stackFrom(listing.itemId(), listing.count());
			buyer.getInventory().add(bought);
			if (!bought.isEmpty()) buyer.drop(bought, false);

			// Sync buyer balance and refresh listings to all clients
			buyer.connection.send(new ClientboundCustomPayloadPacket(new S2CSyncBalance(newBuyerBal)));

			PacketDistributor.sendToAllPlayers(
					new S2CSyncListings(AuctionHouseManager.INSTANCE.buildDtoSnapshot()));
		});
	}
}

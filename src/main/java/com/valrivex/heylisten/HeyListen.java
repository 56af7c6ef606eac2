/*
 * Mod entry point: when constructed it registers the config spec, hooks network setup onto the mod
 * event bus, makes sure the tutorials folder exists and logs where it is.
 */
package com.valrivex.heylisten;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import com.valrivex.heylisten.net.Network;
import com.valrivex.heylisten.tutorial.ConfigTutorials;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/** Entry point. */
@Mod(HeyListen.MODID)
public class HeyListen {

    public static final String MODID = "heylisten";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Shared Gson: lenient, never escapes HTML. */
    public static final Gson GSON = new GsonBuilder().setLenient().disableHtmlEscaping().create();

    public HeyListen(IEventBus modBus, ModContainer container) {
        // COMMON type binds Config.SPEC to this mod so its values load before the handles are
        // read.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Network::register is only attached here; the mod bus calls it later when its event
        // fires.
        modBus.addListener(Network::register);
        ConfigTutorials.ensureFolder();
        LOGGER.info("[Hey, Listen!] Initialized. Tutorials: config/{}/tutorials/", MODID);
    }
}

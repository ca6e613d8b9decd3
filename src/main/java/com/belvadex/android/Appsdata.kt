/*
 * Holds a fixed catalogue of work apps sorted into four category labels, and turns a package name
 * into a short display label. Catalogue entries and categories are linked only by matching text,
 * so each entry's categoria must equal one string in CATEGORIAS_APPS exactly. pkgANombre does not
 * read the catalogue. It uses its own lookup table, whose labels can be shorter than the catalogue
 * names and which also covers some packages the catalogue lacks.
 */
package com.belvadex.android

// ─────────────────────────────────────────────────
// CATÁLOGO ESTÁTICO
// ─────────────────────────────────────────────────

val CATEGORIAS_APPS = listOf(
    "Transporte de personas",
    "Delivery de comida",
    "Paquetería y logística",
    "Compras y mandados"
)

/**
 * Entries are grouped in the same order as CATEGORIAS_APPS. Renaming a category there means
 * changing the matching categoria strings here too, because nothing ties them together at compile
 * time.
 */
val APPS_TRABAJO = listOf(
    // Transporte
    AppTrabajo("Uber",           "com.ubercab.driver",                "Transporte de personas"),
    AppTrabajo("DiDi",           "com.didiglobal.driver",             "Transporte de personas"),
    AppTrabajo("inDrive",        "sinet.startup.inDriver",            "Transporte de personas"),
    AppTrabajo("Cabify",         "com.cabify.driver",                 "Transporte de personas"),
    AppTrabajo("Beat",           "com.taxibeat.android",              "Transporte de personas"),
    AppTrabajo("Bolt",           "ee.mtakso.client",                  "Transporte de personas"),
    // Delivery de comida
    AppTrabajo("Uber Eats",      "com.ubercab.eats",                  "Delivery de comida"),
    AppTrabajo("PedidosYa",      "com.pedidosya.driverapplication",   "Delivery de comida"),
    AppTrabajo("Rappi",          "com.rappi.storekeeper",             "Delivery de comida"),
    AppTrabajo("Glovo",          "com.glovo.courier",                 "Delivery de comida"),
    AppTrabajo("Mostaza Delivery","com.mostaza.delivery",             "Delivery de comida"),
    AppTrabajo("McDonald's Delivery","com.mcdonalds.app",             "Delivery de comida"),
    // Paquetería y logística
    AppTrabajo("MercadoLibre Flex","com.mercadolibre",               "Paquetería y logística"),
    AppTrabajo("Andreani",       "com.andreani.mobile",               "Paquetería y logística"),
    AppTrabajo("OCA",            "ar.com.oca.mobile",                 "Paquetería y logística"),
    AppTrabajo("Correo Argentino","ar.com.correoargentino",           "Paquetería y logística"),
    AppTrabajo("Shein Delivery", "com.zzkko",                         "Paquetería y logística"),
    AppTrabajo("Amazon Flex",    "com.amazon.rabbit",                 "Paquetería y logística"),
    // Compras y mandados
    AppTrabajo("Rappi Mandados", "com.rappi.client",                  "Compras y mandados"),
    AppTrabajo("PedidosYa Market","com.pedidosya.consumer",           "Compras y mandados"),
    AppTrabajo("Carrefour Express","ar.com.carrefour",               "Compras y mandados"),
    AppTrabajo("Disco/Vea Delivery","ar.com.disco",                  "Compras y mandados"),
)

fun pkgANombre(pkg: String): String {
    // This table is rebuilt on every call. When a key appears twice, mapOf keeps the value from
    // its last pair. Both pairs for the eats package give the same label, so the result does not
    // change. Editing only one of those pairs would leave the later one in effect.
    val map = mapOf(
        "com.ubercab"           to "Uber",
        "com.ubercab.driver"    to "Uber",
        "com.ubercab.eats"      to "Uber Eats",
        "com.ubercab.freight"   to "Uber Freight",
        "com.didiglobal.passenger" to "DiDi",
        "com.didiglobal.driver"    to "DiDi",
        "com.didiglobal.soda.global" to "DiDi",
        "sinet.startup.inDriver"  to "inDrive",
        "com.cabify.rider"      to "Cabify",
        "com.cabify.driver"     to "Cabify",
        "com.taxibeat.android"  to "Beat",
        "ee.mtakso.client"      to "Bolt",
        "com.ubercab.eats"      to "Uber Eats",
        "com.pedidosya.driverapplication" to "PedidosYa",
        "com.rappi.storekeeper" to "Rappi",
        "com.glovo.courier"     to "Glovo",
        "com.mostaza.delivery"  to "Mostaza",
        "com.mcdonalds.app"     to "McDonald's",
        "com.mercadolibre"      to "MercadoLibre",
        "com.andreani.mobile"   to "Andreani",
        "ar.com.oca.mobile"     to "OCA",
        "ar.com.correoargentino" to "Correo Arg.",
        "com.zzkko"             to "Shein",
        "com.amazon.rabbit"     to "Amazon Flex",
        "com.rappi.client"      to "Rappi Mandados",
        "com.pedidosya.consumer" to "PedidosYa Market",
        "ar.com.carrefour"      to "Carrefour",
        "ar.com.disco"          to "Disco/Vea",
    )
    // If the package is not in the table, the label comes from the text after the last dot, with
    // its first letter capitalised. For example, "org.example.myapp" becomes "Myapp". An empty
    // string, or a name ending in a dot, yields an empty label.
    return map[pkg] ?: pkg.split(".").last().replaceFirstChar { it.uppercase() }
}

-- Source of the database asset ituner.sqlite (tools/aapt.sh builds it with the sqlite3 CLI).
-- The schema is the one the greenDAO classes in dataprovider/db/greendao map; the seed catalogue is
-- the one in the stand-in server's data file. Stream URLs are stored plainly and point at the
-- stand-in server (127.0.0.1:8642).

BEGIN TRANSACTION;

-- Catalogue

CREATE TABLE country (
    id INTEGER PRIMARY KEY,
    name TEXT,
    code TEXT,            -- lower-case ISO code, e.g. "us"
    show_in_list INTEGER,
    use_states INTEGER);

CREATE TABLE state (
    id INTEGER PRIMARY KEY,
    name TEXT,
    country INTEGER);

CREATE TABLE city (
    id INTEGER PRIMARY KEY,
    name TEXT,
    country INTEGER,
    state INTEGER,        -- NULL in countries without states
    latitude REAL,
    longitude REAL);

CREATE TABLE genre (
    id INTEGER PRIMARY KEY,
    name TEXT);

CREATE TABLE radio (
    id INTEGER PRIMARY KEY,
    name TEXT,
    country INTEGER,
    ord INTEGER,          -- popularity rank within the country, 1 first
    image_url TEXT,
    hidden INTEGER,
    has_metadata INTEGER,
    ignore_metadata INTEGER,
    geolocation_codes TEXT);

CREATE TABLE radios_cities (
    radio INTEGER,
    city INTEGER,
    frequency TEXT);
CREATE UNIQUE INDEX IDX_radios_cities_radio_city ON radios_cities (radio, city);

CREATE TABLE radios_genres (
    radio INTEGER,
    genre INTEGER);
CREATE UNIQUE INDEX IDX_radios_genres_radio_genre ON radios_genres (radio, genre);

CREATE TABLE radio_list (
    id INTEGER PRIMARY KEY,
    name TEXT,
    rank INTEGER);

CREATE TABLE radio_list_detail (
    radio_list INTEGER,
    radio INTEGER,
    rank INTEGER);
CREATE UNIQUE INDEX IDX_radio_list_detail_radio_list_radio ON radio_list_detail (radio_list, radio);

-- A radio's streams are tried in id order.
CREATE TABLE stream (
    id INTEGER PRIMARY KEY,
    radio INTEGER,
    url TEXT);

-- App state

CREATE TABLE settings (
    key TEXT PRIMARY KEY NOT NULL,
    value TEXT);

-- Favorites (subtype 0), recents (1) and disabled items (2) of each type.
CREATE TABLE user_selected_entities (
    id INTEGER,
    type INTEGER,
    subtype INTEGER,
    timestamp INTEGER);   -- seconds
CREATE UNIQUE INDEX IDX_user_selected_entities_id_type_subtype ON user_selected_entities (id, type, subtype);

CREATE TABLE tops (
    id INTEGER PRIMARY KEY,
    name TEXT,
    artist TEXT,
    country_code TEXT,
    image_url TEXT,
    stream_url TEXT);

CREATE TABLE podcasts (
    id INTEGER PRIMARY KEY,
    name TEXT,
    artist TEXT,
    description TEXT,
    image_url TEXT);

-- Favorite changes not yet sent to the server (operation_type 1 remove, 2 add).
CREATE TABLE operations (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    object_id TEXT,       -- the element as JSON
    operation_type INTEGER,
    timestamp INTEGER);   -- milliseconds

-- Carried over by DatabaseManager when the asset replaces the file; no class maps it.
CREATE TABLE records (
    id INTEGER PRIMARY KEY);

-- Statistics waiting to be sent

CREATE TABLE app_playback_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    radio INTEGER,
    start_date TEXT,
    play_date TEXT,
    end_date TEXT,
    success INTEGER,
    stream INTEGER,
    stream_url TEXT,
    metadata INTEGER,
    error_domain TEXT,
    error_code TEXT,
    error_description TEXT);

CREATE TABLE app_podcast_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    podcast INTEGER,
    episode INTEGER,
    time_played INTEGER,
    start_date TEXT,
    play_date TEXT,
    success INTEGER);

CREATE TABLE app_song_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    radio INTEGER,
    song INTEGER,
    metadata TEXT,
    was_zapping INTEGER,
    start_date TEXT,
    end_date TEXT);

CREATE TABLE app_usage_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    session_id TEXT,
    date TEXT,
    startup INTEGER);

-- Rows

INSERT INTO settings (key, value) VALUES ('setting_key.database_version', '1.20.0');

INSERT INTO country (id, name, code, show_in_list, use_states) VALUES
    (1, 'United States', 'us', 1, 1),
    (2, 'United Kingdom', 'gb', 1, 0),
    (3, 'Portugal', 'pt', 1, 0),
    (4, 'Germany', 'de', 1, 0),
    (5, 'New Zealand', 'nz', 1, 0);

INSERT INTO state (id, name, country) VALUES
    (1, 'California', 1),
    (2, 'New York', 1),
    (3, 'Texas', 1);

INSERT INTO city (id, name, country, state, latitude, longitude) VALUES
    (1, 'San Francisco', 1, 1, 37.77, -122.42),
    (2, 'Los Angeles', 1, 1, 34.05, -118.24),
    (3, 'New York City', 1, 2, 40.71, -74.01),
    (4, 'Austin', 1, 3, 30.27, -97.74),
    (5, 'London', 2, NULL, 51.51, -0.13),
    (6, 'Manchester', 2, NULL, 53.48, -2.24),
    (7, 'Lisbon', 3, NULL, 38.72, -9.14),
    (8, 'Porto', 3, NULL, 41.15, -8.61),
    (9, 'Berlin', 4, NULL, 52.52, 13.40),
    (10, 'Munich', 4, NULL, 48.14, 11.58),
    (11, 'Auckland', 5, NULL, -36.85, 174.76),
    (12, 'Wellington', 5, NULL, -41.29, 174.78);

INSERT INTO genre (id, name) VALUES
    (1, 'Classical'),
    (2, 'Jazz'),
    (3, 'News'),
    (4, 'Pop'),
    (5, 'Opera');

INSERT INTO radio (id, name, country, ord, image_url, hidden, has_metadata, ignore_metadata, geolocation_codes) VALUES
    (1, 'Bay Classical 101.3', 1, 1, NULL, 0, 1, 0, NULL),
    (2, 'Golden Gate Jazz', 1, 2, NULL, 0, 1, 0, NULL),
    (3, 'LA Opera Live', 1, 3, NULL, 0, 1, 0, NULL),
    (4, 'Empire Classical', 1, 4, NULL, 0, 1, 0, NULL),
    (5, 'Hudson News Radio', 1, 5, NULL, 0, 1, 0, NULL),
    (6, 'Austin Pop Hits', 1, 6, NULL, 0, 1, 0, NULL),
    (7, 'Thames Classical', 2, 1, NULL, 0, 1, 0, NULL),
    (8, 'Manchester Jazz FM', 2, 2, NULL, 0, 1, 0, NULL),
    (9, 'Rádio Clássica Lisboa', 3, 1, NULL, 0, 1, 0, NULL),
    (10, 'Ópera do Porto', 3, 2, NULL, 0, 1, 0, NULL),
    (11, 'Berliner Klassik', 4, 1, NULL, 0, 1, 0, NULL),
    (12, 'Münchner Jazzwelle', 4, 2, NULL, 0, 1, 0, NULL),
    (13, 'Auckland Classic', 5, 1, NULL, 0, 1, 0, NULL),
    (14, 'Wellington Concert', 5, 2, NULL, 0, 1, 0, NULL),
    (15, 'Hidden Test Radio', 1, 7, NULL, 1, 1, 0, NULL);

INSERT INTO radios_genres (radio, genre) VALUES
    (1, 1), (2, 2), (3, 5), (3, 1), (4, 1), (5, 3), (6, 4), (7, 1), (8, 2),
    (9, 1), (10, 5), (11, 1), (12, 2), (13, 1), (14, 1), (14, 5), (15, 1);

INSERT INTO radios_cities (radio, city, frequency) VALUES
    (1, 1, '101.3 FM'),
    (2, 1, '88.1 FM'),
    (3, 2, '94.7 FM'),
    (4, 3, '96.3 FM'),
    (5, 3, '1010 AM'),
    (6, 4, '102.3 FM'),
    (7, 5, '100.9 FM'),
    (8, 6, '106.1 FM'),
    (9, 7, '94.4 FM'),
    (10, 8, '90.0 FM'),
    (11, 9, '101.8 FM'),
    (12, 10, '93.3 FM'),
    (13, 11, '92.6 FM'),
    (14, 12, '92.5 FM'),
    (15, 1, '99.9 FM');

INSERT INTO stream (id, radio, url) VALUES
    (1, 1, 'http://127.0.0.1:8642/listen/1.pls'),
    (2, 2, 'http://127.0.0.1:8642/listen/2.m3u'),
    (3, 3, 'http://127.0.0.1:9/unreachable'),
    (4, 3, 'http://127.0.0.1:8642/stream/3'),
    (5, 4, 'http://127.0.0.1:8642/stream/4'),
    (6, 5, 'http://127.0.0.1:8642/stream/5'),
    (7, 6, 'http://127.0.0.1:8642/stream/6'),
    (8, 7, 'http://127.0.0.1:8642/stream/7'),
    (9, 8, 'http://127.0.0.1:8642/stream/8'),
    (10, 9, 'http://127.0.0.1:8642/stream/9'),
    (11, 10, 'http://127.0.0.1:8642/stream/10'),
    (12, 11, 'http://127.0.0.1:8642/stream/11'),
    (13, 12, 'http://127.0.0.1:8642/stream/12'),
    (14, 13, 'http://127.0.0.1:8642/stream/13'),
    (15, 14, 'http://127.0.0.1:8642/stream/14'),
    (16, 15, 'http://127.0.0.1:8642/stream/15');

COMMIT;

CREATE TABLE movie (
    _id INTEGER PRIMARY KEY,
    name TEXT,
    path TEXT,
    creation_date INTEGER,
    movie_data TEXT,
    movie_torrent TEXT,
    torrent_file TEXT,
    is_persistent INTEGER,
    is_downloaded INTEGER,
    episodes TEXT,
    is_serial INTEGER DEFAULT 0,
    path_data TEXT,
    current_episode TEXT,
    target_file TEXT
);

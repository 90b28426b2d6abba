package com.market.market11.api;
